/*
 * Runs JalranoClient end to end against the TrackingServer that the StandIn rule runs for each
 * test. Changes are made through dispatch calls, and what the client hears comes back through the
 * callbacks into heard. The helper connectedCustomer signs in and connects, and returns only once
 * the server has acknowledged the customer connection. The tests cover order status changes,
 * driver locations, way point events, tracking by share uuid alone, and an unknown share uuid.
 */
package com.jalrano.ordertrack;

import static com.jalrano.ordertrack.StandIn.await;
import static com.jalrano.ordertrack.StandIn.dispatch;
import static com.jalrano.ordertrack.StandIn.dispatchUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalrano.ordertrack.models.Order;
import com.jalrano.ordertrack.realtime.callbacks.RealTimeConnectionCallback;
import com.jalrano.ordertrack.realtime.event_listeners.OrderStatusListener;
import com.jalrano.ordertrack.realtime.event_listeners.WayPointStatusListener;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RealTimeTrackingTest {

    @Rule
    public final StandIn standIn = new StandIn();

    private final List<String> heard = new CopyOnWriteArrayList<>();

    /**
     * Acks are recorded as "funcName success". The tests wait on strings such as "watch order
     * true" this way.
     */
    private final RealTimeConnectionCallback callback = new RealTimeConnectionCallback() {
        @Override
        public void onConnect() {
            heard.add("connect");
        }

        @Override
        public void onAck(String funcName, boolean success, String err) {
            heard.add(funcName + " " + success);
        }

        @Override
        public void onDisconnect() {
            heard.add("disconnect");
        }

        @Override
        public void onError(String err) {
            heard.add("error " + err);
        }
    };

    /**
     * onOrderStarted records the driver's uuid rather than the order's. "started driver-1"
     * therefore also shows that the order carries its driver.
     */
    private final OrderStatusListener orderListener = new OrderStatusListener() {
        @Override
        public void onOrderAccepted(Order order) {
            heard.add("accepted " + order.getUuid());
        }

        @Override
        public void onOrderAssigned(Order order) {
            heard.add("assigned " + order.getUuid());
        }

        @Override
        public void onOrderArrived(Order order) {
            heard.add("arrived " + order.getUuid());
        }

        @Override
        public void onOrderStarted(Order order) {
            heard.add("started " + order.getDriver().getUUID());
        }

        @Override
        public void onOrderCanceled() {
            heard.add("canceled");
        }

        @Override
        public void onOrderDone() {
            heard.add("done");
        }
    };

    private JalranoClient connectedCustomer() throws Exception {
        JalranoClient client = new JalranoClient(RuntimeEnvironment.getApplication(), callback, "aaaaa", "-1100");
        JalranoCustomerManager customer = client.getCustomerManager();
        customer.signIn("111", null, "aaa", "-1100");

        client.connect(customer.getCredentials());
        // Waiting for the successful "customer connect" ack, not just onConnect, makes sure
        // watches go out on a connection the server accepted.
        await(() -> heard.contains("customer connect true"));
        return client;
    }

    @Test
    public void customerHearsEachOrderStatusAndTheDriversMoves() throws Exception {
        JalranoClient client = connectedCustomer();
        assertTrue(client.isConnected());
        assertTrue(heard.contains("connect"));

        client.watchOrderWithToken("asdfg", orderListener);
        await(() -> heard.contains("watch order true"));
        // Once the watch is acknowledged, the listener has already heard "assigned", so the
        // order's current status is delivered without any dispatch.
        assertTrue(heard.contains("assigned asdfg"));
        for (String status : new String[]{"accepted", "started", "arrived", "done", "canceled"}) {
            dispatch("orders/asdfg?status=" + status);
        }
        // "canceled" is dispatched last and waited on, and the other statuses are then checked as
        // a set.
        await(() -> heard.contains("canceled"));
        assertTrue(heard.containsAll(List.of("accepted asdfg", "started driver-1", "arrived asdfg", "done")));

        client.watchDriver("driver-1", null, (lat, lng) -> heard.add("driver at " + lat + ", " + lng));
        await(() -> heard.contains("watch driver true"));
        dispatch("drivers/driver-1?lat=1.5&lng=2.5");
        await(() -> heard.contains("driver at 1.5, 2.5"));

        client.disconnect();
        await(() -> heard.contains("disconnect"));
        assertFalse(client.isConnected());
    }

    @Test
    public void shareUuidAloneTracksTheOrderAndItsDriver() throws Exception {
        // No connection callback is passed. Only the order and driver callbacks set below report
        // what happens.
        JalranoClient client = new JalranoClient(RuntimeEnvironment.getApplication(), null, "aaaaa", "-1100");
        client.setOrderUpdateCallback(orderListener);
        client.setDriverLocationCallback((lat, lng) -> heard.add("driver at " + lat + ", " + lng));
        client.connectAndStartTracking("asdfg");

        // The watches go out in the background, so a single dispatch could come before they are
        // registered and be lost. dispatchUntil repeats the call until the listener hears it.
        dispatchUntil("orders/asdfg?status=accepted", () -> heard.contains("accepted asdfg"));
        dispatchUntil("drivers/driver-1?lat=3.5&lng=4.5", () -> heard.contains("driver at 3.5, 4.5"));
        client.disconnect();
    }

    @Test
    public void anUnknownShareUuidIsAnError() {
        JalranoClient client = new JalranoClient(RuntimeEnvironment.getApplication(), callback, "aaaaa", "-1100");
        client.connectAndStartTracking("nope");
        // The error message names the unknown share uuid, and the client is expected to stay
        // disconnected afterwards.
        await(() -> heard.contains("error no shared location for nope"));
        assertFalse(client.isConnected());
    }

    @Test
    public void wayPointEventsReachTheListener() throws Exception {
        JalranoClient client = connectedCustomer();
        client.watchWayPoint("asdfg", 7, new WayPointStatusListener() {
            @Override
            public void onWayPointDone(long wayPointId) {
                heard.add("done " + wayPointId);
            }

            @Override
            public void onWayPointETAUpdated(long wayPointId, Date updatedETA) {
                heard.add("eta " + wayPointId + " " + updatedETA.getTime());
            }

            @Override
            public void onWayPointArrived(long wayPointId) {
                heard.add("arrived " + wayPointId);
            }
        });
        await(() -> heard.contains("watch way point true"));
        // The watch reply already carries the way point's current eta, which the listener gets as
        // 1893456000000 ms.
        assertTrue(heard.contains("eta 7 1893456000000"));
        dispatch("way_points/7?event=arrived");
        dispatch("way_points/7?event=eta&eta=1900000000000");
        dispatch("way_points/7?event=done");
        await(() -> heard.contains("done 7"));
        // The last three entries must come in dispatch order: arrived, then the new eta
        // 1900000000000, then done.
        assertEquals(List.of("arrived 7", "eta 7 1900000000000", "done 7"), heard.subList(heard.size() - 3, heard.size()));
        client.disconnect();
    }
}
