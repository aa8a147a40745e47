/*
 * Stand-in for the tracking service's HTTP API and real-time server, which can't be had here.
 * HTTP on port 8080 (the JDK's HttpServer), socket.io on port 443 with TLS from the localhost
 * keystore beside seed.json (netty-socketio). State is kept in memory, seeded from seed.json.
 * The /dispatch/ calls do what a dispatcher or a driver's app would: they change an order, a
 * driver or a way point and push the change to the sockets that watch it.
 */
package standin;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackingServer {

    public static final int HTTP_PORT = 8080;
    public static final int REALTIME_PORT = 443;
    private static final List<String> STATUSES =
            Arrays.asList("assigned", "accepted", "started", "arrived", "done", "canceled");

    /** Crash reports received at report_exception, oldest first. */
    public final List<String> reports = new CopyOnWriteArrayList<>();
    /** Ratings received, by order uuid. */
    public final Map<String, Integer> ratings = new ConcurrentHashMap<>();

    private final ObjectMapper json = new ObjectMapper();
    /** Customer id by the access tokens that sign-in gave out. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private ObjectNode state;
    private HttpServer http;
    private SocketIOServer realtime;

    public static void main(String[] args) throws IOException {
        new TrackingServer().start();
        System.out.println("stand-in tracking server: HTTP on port " + HTTP_PORT
                + ", real-time on port " + REALTIME_PORT);
    }

    public void start() throws IOException {
        state = (ObjectNode) json.readTree(TrackingServer.class.getResourceAsStream("seed.json"));

        http = HttpServer.create(new InetSocketAddress(HTTP_PORT), 0);
        http.createContext("/", this::handle);
        http.start();

        Configuration config = new Configuration();
        config.setPort(REALTIME_PORT);
        config.setKeyStore(TrackingServer.class.getResourceAsStream("localhost.p12"));
        config.setKeyStorePassword("standin");
        config.setKeyStoreFormat("PKCS12");
        config.setSSLProtocol("TLS");
        config.getSocketConfig().setReuseAddress(true);
        realtime = new SocketIOServer(config);
        realtime.addEventListener("customer connect", Map.class, (client, data, ack) -> customerConnect(data, ack));
        realtime.addEventListener("watch order", Map.class, (client, data, ack) -> watchOrder(client, data, ack));
        realtime.addEventListener("watch driver", Map.class, (client, data, ack) -> watchDriver(client, data, ack));
        realtime.addEventListener("watch way point", Map.class, (client, data, ack) -> watchWayPoint(client, data, ack));
        realtime.start();
    }

    public void stop() {
        http.stop(0);
        realtime.stop();
    }

    // ---- real-time side

    private synchronized void customerConnect(Map<?, ?> data, AckRequest ack) {
        boolean success = developerToken().equals(data.get("dev_token"))
                && (data.get("access_token") == null
                || String.valueOf(data.get("customer_id")).equals(tokens.get(data.get("access_token"))));
        ack.sendAckData(ackReply(success, success ? "customer connected" : "invalid token"));
    }

    private synchronized void watchOrder(SocketIOClient client, Map<?, ?> data, AckRequest ack) {
        ObjectNode order = find("orders", "uuid", data.get("order_uuid"));
        if (!mayWatch(order, data.get("share_uuid"), data.get("access_token"))) {
            ack.sendAckData(ackReply(false, "no such order or not allowed"));
            return;
        }
        client.joinRoom("order:" + order.get("uuid").asText());
        ObjectNode reply = ackReply(true, "watching order");
        reply.set("shared_location", sharedLocation(order));
        ack.sendAckData(reply);
    }

    private synchronized void watchDriver(SocketIOClient client, Map<?, ?> data, AckRequest ack) {
        ObjectNode driver = find("drivers", "uuid", data.get("driver_uuid"));
        if (driver != null) {
            client.joinRoom("driver:" + driver.get("uuid").asText());
        }
        ack.sendAckData(ackReply(driver != null, driver != null ? "watching driver" : "no such driver"));
    }

    private synchronized void watchWayPoint(SocketIOClient client, Map<?, ?> data, AckRequest ack) {
        ObjectNode order = find("orders", "uuid", data.get("order_uuid"));
        ObjectNode wayPoint = order == null ? null : find(order, "way_points", "id", data.get("way_point_id"));
        if (wayPoint == null) {
            ack.sendAckData(ackReply(false, "no such way point"));
            return;
        }
        client.joinRoom("way_point:" + wayPoint.get("id").asText());
        ObjectNode reply = ackReply(true, "watching way point");
        reply.set("way_point", wayPoint.deepCopy());
        ack.sendAckData(reply);
    }

    private ObjectNode ackReply(boolean success, String message) {
        return json.createObjectNode().put("success", success).put("message", message);
    }

    private void push(String room, String event, JsonNode data) {
        realtime.getRoomOperations(room).sendEvent(event, data);
    }

    // ---- HTTP side

    private static final class Reply {
        final int code;
        final ObjectNode body;

        Reply(int code, ObjectNode body) {
            this.code = code;
            this.body = body;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                params.put(decode(keyValue[0]), keyValue.length > 1 ? decode(keyValue[1]) : "");
            }
        }
        if ("POST".equals(exchange.getRequestMethod())) {
            JsonNode body = json.readTree(exchange.getRequestBody());
            if (body != null) {
                body.fields().forEachRemaining(field -> params.put(field.getKey(), field.getValue().asText()));
            }
        }

        Reply reply;
        synchronized (this) {
            try {
                reply = route(exchange.getRequestURI().getPath(), params);
            } catch (RuntimeException e) {
                reply = error(400, String.valueOf(e.getMessage()));
            }
        }
        byte[] bytes = json.writeValueAsBytes(reply.body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply route(String path, Map<String, String> p) {
        String[] s = path.split("/");
        String head = s.length > 2 ? s[1] + "/" + s[2] : "";
        String last = s[s.length - 1];
        if (head.equals("dispatch/orders")) return dispatchOrder(last, p);
        if (head.equals("dispatch/drivers")) return dispatchDriver(last, p);
        if (head.equals("dispatch/way_points")) return dispatchWayPoint(last, p);

        if (!developerToken().equals(p.get("developer_access_token"))
                || p.containsKey("merchant_id") && !state.get("merchant_id").asText().equals(p.get("merchant_id")))
            return error(401, "invalid developer access token or merchant id");
        if (path.equals("/api/customer/sign_in")) return signIn(p);
        if (path.equals("/api/analytics/report_exception")) {
            reports.add(p.get("error"));
            return new Reply(200, ok());
        }
        if (s.length == 4 && head.equals("api/shared")) return getSharedLocation(last);
        if (s.length == 5 && path.startsWith("/api/customer/task/")) return getOrderById(last, p);
        if (s.length == 4 && head.equals("api/rate")) return rate(last, p);
        if (s.length == 4 && head.equals("shared/orders")) return watchOrder(last, p);
        if (s.length == 4 && head.equals("watch/shared")) return watchShared(last, p);
        if (s.length == 4 && s[1].equals("shared") && last.equals("location")) return location(s[2]);
        if (s.length == 4 && s[1].equals("shared") && last.equals("phone_number")) return maskedNumber(s[2]);
        return error(404, "no such path");
    }

    private Reply signIn(Map<String, String> p) {
        for (JsonNode customer : state.get("customers")) {
            if (customer.get("phone").asText().equals(p.get("phone"))
                    && customer.get("confirmation_code").asText().equals(p.get("confirmation_code"))) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, customer.get("id").asText());
                ObjectNode reply = ok().put("access_token", token);
                reply.putObject("customer").put("id", customer.get("id").asLong());
                return new Reply(200, reply);
            }
        }
        return new Reply(200, errorBody("wrong phone or confirmation code"));
    }

    private Reply getSharedLocation(String shareUuid) {
        ObjectNode order = find("orders", "share_uuid", shareUuid);
        if (order == null) return error(404, "no such shared location");
        ObjectNode reply = ok();
        reply.set("order", orderJson(order));
        return new Reply(200, reply);
    }

    private Reply location(String shareUuid) {
        ObjectNode order = find("orders", "share_uuid", shareUuid);
        ObjectNode driver = order == null ? null : find("drivers", "uuid", order.path("driver").asText());
        if (driver == null) return error(404, "no driver for this shared location");
        return new Reply(200, ok().put("lat", driver.get("lat").asDouble()).put("lng", driver.get("lng").asDouble()));
    }

    private Reply watchOrder(String orderUuid, Map<String, String> p) {
        ObjectNode order = find("orders", "uuid", orderUuid);
        if (order == null) return error(404, "no such order");
        if (!mayWatch(order, p.get("share_uuid"), p.get("access_token"))) return error(401, "not allowed");
        return orderUpdate(order);
    }

    private Reply watchShared(String shareUuid, Map<String, String> p) {
        ObjectNode order = find("orders", "share_uuid", shareUuid);
        if (order == null || !order.get("uuid").asText().equals(p.get("order_uuid")))
            return error(404, "no such order");
        return orderUpdate(order);
    }

    private Reply orderUpdate(ObjectNode order) {
        ObjectNode reply = ok();
        reply.putObject("order_update").set("shared_location", sharedLocation(order));
        return new Reply(200, reply);
    }

    private Reply getOrderById(String orderId, Map<String, String> p) {
        String customerId = tokens.get(p.get("access_token"));
        if (customerId == null) return error(401, "invalid access token");
        ObjectNode order = find("orders", "id", orderId);
        if (order == null || !order.get("customer_id").asText().equals(customerId))
            return error(404, "no such order");
        return new Reply(200, orderJson(order));
    }

    private Reply maskedNumber(String orderUuid) {
        ObjectNode order = find("orders", "uuid", orderUuid);
        ObjectNode driver = order == null ? null : find("drivers", "uuid", order.path("driver").asText());
        if (driver == null) return error(404, "no such order or no driver");
        String phone = driver.get("phone").asText();
        String masked = "*".repeat(phone.length() - 4) + phone.substring(phone.length() - 4);
        return new Reply(200, ok().put("phone_number", masked));
    }

    private Reply rate(String orderUuid, Map<String, String> p) {
        if (find("orders", "uuid", orderUuid) == null) return error(404, "no such order");
        int rating = Integer.parseInt(p.getOrDefault("rating", "0"));
        if (rating < 1 || rating > 5) return error(400, "rating must be 1 to 5");
        ratings.put(orderUuid, rating);
        return new Reply(200, ok().put("rating", rating));
    }

    private Reply dispatchOrder(String orderUuid, Map<String, String> p) {
        ObjectNode order = find("orders", "uuid", orderUuid);
        if (order == null) return error(404, "no such order");
        if (p.containsKey("status") && !STATUSES.contains(p.get("status")))
            return error(400, "status must be one of " + STATUSES);
        if (p.containsKey("driver") && find("drivers", "uuid", p.get("driver")) == null)
            return error(404, "no such driver");
        if (p.containsKey("status")) order.put("status", p.get("status"));
        if (p.containsKey("driver")) order.put("driver", p.get("driver"));
        push("order:" + orderUuid, "order update", orderJson(order));
        return new Reply(200, orderJson(order));
    }

    private Reply dispatchDriver(String driverUuid, Map<String, String> p) {
        ObjectNode driver = find("drivers", "uuid", driverUuid);
        if (driver == null) return error(404, "no such driver");
        driver.put("lat", Double.parseDouble(p.get("lat"))).put("lng", Double.parseDouble(p.get("lng")));
        push("driver:" + driverUuid, "location update", driverJson(driver));
        return new Reply(200, driverJson(driver));
    }

    private Reply dispatchWayPoint(String wayPointId, Map<String, String> p) {
        ObjectNode wayPoint = null;
        for (JsonNode order : state.get("orders")) {
            if (wayPoint == null) wayPoint = find((ObjectNode) order, "way_points", "id", wayPointId);
        }
        if (wayPoint == null) return error(404, "no such way point");
        String event = p.get("event");
        if ("eta".equals(event)) {
            wayPoint.put("eta", Long.parseLong(p.get("eta")));
            event = "eta updated";
        } else if (!"arrived".equals(event) && !"done".equals(event)) {
            return error(400, "event must be arrived, done or eta");
        }
        push("way_point:" + wayPointId, "way point " + event, wayPoint.deepCopy());
        return new Reply(200, wayPoint.deepCopy());
    }

    // ---- state

    private String developerToken() {
        return state.get("developer_access_token").asText();
    }

    private ObjectNode find(String list, String field, Object value) {
        return find(state, list, field, value);
    }

    private static ObjectNode find(ObjectNode parent, String list, String field, Object value) {
        for (JsonNode item : parent.get(list)) {
            if (item.get(field).asText().equals(String.valueOf(value))) return (ObjectNode) item;
        }
        return null;
    }

    /** The order's share uuid, or an access token of the order's customer, may watch it. */
    private boolean mayWatch(ObjectNode order, Object shareUuid, Object accessToken) {
        return order != null && (order.get("share_uuid").asText().equals(shareUuid)
                || order.get("customer_id").asText().equals(tokens.get(String.valueOf(accessToken))));
    }

    private ObjectNode driverJson(ObjectNode driver) {
        return json.createObjectNode().put("uuid", driver.get("uuid").asText())
                .put("lat", driver.get("lat").asDouble()).put("lng", driver.get("lng").asDouble());
    }

    private ObjectNode orderJson(ObjectNode order) {
        ObjectNode result = json.createObjectNode()
                .put("uuid", order.get("uuid").asText()).put("status", order.get("status").asText());
        ObjectNode driver = find("drivers", "uuid", order.path("driver").asText());
        result.set("driver", driver != null ? driverJson(driver) : null);
        return result;
    }

    private ObjectNode sharedLocation(ObjectNode order) {
        ObjectNode result = json.createObjectNode();
        result.set("order", orderJson(order));
        return result;
    }

    private ObjectNode ok() {
        return json.createObjectNode().put("status", "ok");
    }

    private ObjectNode errorBody(String message) {
        return json.createObjectNode().put("status", "error").put("message", message);
    }

    private Reply error(int code, String message) {
        return new Reply(code, errorBody(message));
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
