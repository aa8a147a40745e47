/*
 * Tests JalranoHttpApiManager after sign-in: look-ups return the values just dispatched, and HTTP
 * failures become JSON error objects with rc codes. The client's masked-number and rate calls
 * report to their listeners, which record what they hear in heard for await to check. A local
 * HttpServer that answers with the status code named in its path drives the failure cases.
 */
package com.jalrano.ordertrack;

import static com.jalrano.ordertrack.StandIn.await;
import static com.jalrano.ordertrack.StandIn.dispatch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrano.ordertrack.http.JalranoHttpApiManager;
import com.jalrano.ordertrack.models.SharedLocation;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpApiTest {

    @Rule
    public final StandIn standIn = new StandIn();

    /**
     * A copy-on-write list, so listener callbacks and the polling in await can use it at the same
     * time without locking.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private JalranoClient client;
    private JalranoHttpApiManager api;

    /**
     * Every test starts signed in, so api sends the customer token.
     */
    @Before
    public void signIn() throws Exception {
        client = new JalranoClient(RuntimeEnvironment.getApplication(), null, "aaaaa", "-1100");
        client.getCustomerManager().signIn("111", null, "aaa", "-1100");
        api = client.getCustomerManager().api;
    }

    @Test
    public void lookUpsGiveTheCurrentValues() throws Exception {
        // The state is dispatched first, so every look-up below must see started and the new
        // coordinates.
        dispatch("orders/asdfg?status=started");
        dispatch("drivers/driver-1?lat=5.5&lng=6.5");

        assertEquals("started", new SharedLocation(api.getSharedLocation("asdfg")).getOrder().getStatus());
        assertEquals(5.5, api.getSharedLocationCoordinates("asdfg").getDouble("lat"), 0);
        assertEquals("started", status(api.watchOrderWithShareUUID("asdfg", "asdfg")));
        assertEquals("started", status(api.getOrder("asdfg", "asdfg")));
        assertEquals(6.5, api.getOrderById(1001).getDriver().getLng(), 0);
    }

    private static String status(JSONObject orderUpdate) {
        return new SharedLocation(orderUpdate.optJSONObject("shared_location")).getOrder().getStatus();
    }

    @Test
    public void failuresBecomeErrorObjects() throws Exception {
        // Port 0 picks a free port. Each request is answered with the status code written in its
        // path and a length of -1, so no body is sent.
        HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(Integer.parseInt(exchange.getRequestURI().getPath().substring(1)), -1);
            exchange.close();
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort() + "/";
        try {
            // Example: /500 gives rc 3 and /429 gives rc 4, while /403 comes back with 403 in the
            // error field instead of an rc.
            assertEquals(3, api.rate(url + "500", "t", 5).getInt("rc"));
            assertEquals(4, api.rate(url + "429", "t", 5).getInt("rc"));
            assertEquals(403, api.rate(url + "403", "t", 5).getInt("error"));
        } finally {
            server.stop(0);
        }
        // With the server stopped the request cannot be made, and that failure gives rc 2.
        assertEquals(2, api.rate(url + "500", "t", 5).getInt("rc"));
        assertEquals("no such shared location", api.getSharedLocation("nope").getString("error"));
        // No token: rc 7, without a request (there is no connection manager to send one).
        assertEquals(7, new JalranoHttpApiManager(null).watchOrderWithAccessToken("asdfg").getInt("rc"));
    }

    /**
     * Records each outcome as a string, so await can wait for an exact value.
     */
    private final JalranoClient.GetMaskedNumberListener numberListener = new JalranoClient.GetMaskedNumberListener() {
        @Override
        public void onMaskedNumberRetrieved(String maskedNumber) {
            heard.add("number " + maskedNumber);
        }

        @Override
        public void onMaskedNumberFailed(JSONObject error) {
            heard.add("number failed " + error.optString("error"));
        }
    };

    @Test
    public void maskedNumberOfTheOrdersDriver() {
        client.getMaskedNumber("asdfg", numberListener);
        await(() -> heard.contains("number ********4567"));
        client.getMaskedNumber("nope", numberListener);
        // The error text comes from the failed lookup's JSON error field.
        await(() -> heard.contains("number failed no such order or no driver"));
    }

    private final JalranoClient.OrderRateListener rateListener = new JalranoClient.OrderRateListener() {
        @Override
        public void onRateSuccess(JSONObject response) {
            heard.add("rated " + response.optInt("rating"));
        }

        @Override
        public void onRateFailed(JSONObject error) {
            heard.add("rate failed " + error.optInt("rc"));
        }
    };

    @Test
    public void rateAnOrder() {
        client.rate("http://localhost:8080/api/rate/asdfg", "t", 4, rateListener);
        await(() -> heard.contains("rated 4"));
        // The server kept the rating of 4 under asdfg.
        assertEquals(4, (int) standIn.server.ratings.get("asdfg"));

        client.rate("http://localhost:8080/api/rate/nope", "t", 4, rateListener);
        await(() -> heard.contains("rate failed 5"));
        // The failed rating added nothing, so only the first one is stored.
        assertTrue(standIn.server.ratings.size() == 1);
    }
}
