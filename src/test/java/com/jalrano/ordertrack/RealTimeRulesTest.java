/*
 * Tests the real-time layer without a server: which events JalranoEventHandler passes on, the
 * checks and payloads of RealTimeAPIManager's requests, and how JalranoAck reads replies. The fake
 * connection and the EventsCallback both write short strings into the single seen list. Each test
 * then asserts on that one ordered list.
 */
package com.jalrano.ordertrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalrano.ordertrack.models.Driver;
import com.jalrano.ordertrack.models.Order;
import com.jalrano.ordertrack.realtime.api.JalranoEventHandler;
import com.jalrano.ordertrack.realtime.api.RealTimeAPIManager;
import com.jalrano.ordertrack.realtime.connection.JalranoAck;
import com.jalrano.ordertrack.realtime.connection.RealTimeConnection;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RealTimeRulesTest {

    private final List<String> seen = new ArrayList<>();

    /**
     * Records each event handed on as a short string, for example "order started" or "eta 1000".
     */
    private final JalranoEventHandler.EventsCallback events = new JalranoEventHandler.EventsCallback() {
        @Override
        public void onDriverUpdate(Driver driver) {
            seen.add("driver " + driver.getUUID());
        }

        @Override
        public void onOrderUpdate(Order order) {
            seen.add("order " + order.getStatus());
        }

        @Override
        public void onWayPointArrived(long way_point_id) {
            seen.add("arrived " + way_point_id);
        }

        @Override
        public void onWayPointETAUpdated(long way_point_id, Date eta) {
            seen.add("eta " + eta.getTime());
        }

        @Override
        public void onWayPointDone(long way_point_id) {
            seen.add("done " + way_point_id);
        }
    };

    /**
     * Always reports itself as connected over "websocket". Each broadcast is recorded as the event
     * name plus its first argument, so every broadcast needs at least one argument.
     */
    private final RealTimeConnection connection = new RealTimeConnection() {
        @Override
        public void connect() {
        }

        @Override
        public void disconnect() {
        }

        @Override
        public void reconnect() {
        }

        @Override
        public boolean isConnected() {
            return true;
        }

        @Override
        public boolean isConnecting() {
            return false;
        }

        @Override
        public String getTransport() {
            return "websocket";
        }

        @Override
        public void broadcast(String event, Object... objects) {
            seen.add(event + " " + objects[0]);
        }
    };

    @Test
    public void payloadEventsNeedDataAndAnyEventCountsAsTraffic() throws Exception {
        JalranoEventHandler handler = new JalranoEventHandler(events);
        // A payload event with null data is refused, yet the next line expects the last event time
        // to be set. Any event, even one that is refused, counts as traffic.
        assertFalse(handler.handleEvent("order update", null));
        assertTrue(handler.getLastEventTime() > 0);
        // An empty object is refused for "order done", and "activity change" is refused as well.
        assertFalse(handler.handleEvent("order done", new JSONObject()));
        assertFalse(handler.handleEvent("activity change", new JSONObject()));

        assertTrue(handler.handleEvent("order update", new JSONObject("{\"status\":\"started\"}")));
        // The eta value 1000 arrives in the callback as a Date whose getTime() is 1000, so it is
        // read as epoch milliseconds.
        assertTrue(handler.handleEvent("way point eta updated", new JSONObject("{\"id\":7,\"eta\":1000}")));
        assertEquals(List.of("order started", "eta 1000"), seen);

        // Disconnecting resets the last event time to 0, the value it has before any traffic.
        handler.onDisconnect();
        assertEquals(0, handler.getLastEventTime());
    }

    @Test
    public void requestsAreCheckedBeforeTheyAreSent() {
        RealTimeAPIManager api = new RealTimeAPIManager(connection);
        // Each call must throw a RuntimeException. If a call returns, the AssertionError thrown
        // next is an Error, which the catch does not take, so the test fails.
        for (Runnable invalid : new Runnable[]{
                () -> api.watchOrder("", "share"),
                () -> api.watchOrderWithCustomerToken("asdfg", null),
                () -> api.watchDriver(null, "share"),
                () -> api.watchWayPoint("asdfg", 0)}) {
            try {
                invalid.run();
                throw new AssertionError("accepted an invalid request");
            } catch (RuntimeException expected) {
                // nothing was sent
            }
        }
        assertTrue(seen.isEmpty());

        // An empty share token is left out of the payload, so only order_uuid goes out.
        api.watchOrder("asdfg", "");
        // With customer id 0, the expected payload carries only dev_token and neither the token
        // nor the id.
        api.connectCustomer("aaaaa", "token", 0);
        assertEquals(List.of("watch order {\"order_uuid\":\"asdfg\"}", "customer connect {\"dev_token\":\"aaaaa\"}"), seen);
    }

    @Test
    public void acksReachTheCallbackOnlyWithAJsonReply() throws Exception {
        // A reply that is not JSON never reaches the callback.
        new JalranoAck((event, success, message, data) -> seen.add(event), "watch driver").call("not json");
        assertTrue(seen.isEmpty());

        // A reply with no success field gives false. The data passed on is the reply's way_point
        // object.
        new JalranoAck((event, success, message, data) -> seen.add(event + " " + success + " " + data),
                "watch way point").call(new JSONObject("{\"message\":\"m\",\"way_point\":{\"id\":7}}"));
        new JalranoAck((event, success, message, data) -> seen.add(event + " " + success + " " + data),
                "watch order").call(new JSONObject("{\"success\":true,\"share_uuid\":\"asdfg\"}"));
        // For "watch order", the reply's share_uuid comes to the callback as {"uuid":"asdfg"}.
        assertEquals(List.of("watch way point false {\"id\":7}", "watch order true {\"uuid\":\"asdfg\"}"), seen);
    }
}
