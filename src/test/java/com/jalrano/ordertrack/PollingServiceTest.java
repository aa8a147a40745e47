/*
 * Checks that ServerUpdateService falls back to polling when the real-time connection is down,
 * under Robolectric and against the TrackingServer that the StandIn rule starts and stops around
 * each test. The first test connects a signed-in customer client, watches an order and then
 * disconnects. It then changes the order's status with a dispatch call and keeps handing the app's
 * queued service starts to the service until the order listener hears the arrival. The second test
 * drives the service directly with command intents and a ResultReceiver.
 */
package com.jalrano.ordertrack;

import static com.jalrano.ordertrack.StandIn.await;
import static com.jalrano.ordertrack.StandIn.dispatch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.jalrano.ordertrack.models.Order;
import com.jalrano.ordertrack.realtime.callbacks.RealTimeConnectionCallback;
import com.jalrano.ordertrack.realtime.event_listeners.OrderStatusAdapter;
import com.jalrano.ordertrack.services.ServerUpdateService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PollingServiceTest {

    @Rule
    public final StandIn standIn = new StandIn();

    /**
     * Thread-safe list, so the await loops can read it on the test thread while callbacks add to
     * it.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @Test
    public void aClientWhoseConnectionIsDownPollsTheWatchedOrder() throws Exception {
        JalranoClient client = new JalranoClient(RuntimeEnvironment.getApplication(), new RealTimeConnectionCallback() {
            @Override
            public void onConnect() {
                heard.add("connect");
            }

            @Override
            public void onAck(String funcName, boolean success, String err) {
            }

            @Override
            public void onDisconnect() {
                heard.add("disconnect");
            }

            @Override
            public void onError(String err) {
            }
        }, "aaaaa", "-1100");
        client.getCustomerManager().signIn("111", null, "aaa", "-1100");
        client.connect(client.getCustomerManager().getCredentials());
        await(() -> heard.contains("connect"));
        // Assumes connect has already queued a service start, or this throws a
        // NullPointerException. Peeking leaves the intent in the queue, so handServiceStarts later
        // delivers it with this interval extra attached.
        shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService()
                .putExtra(ServerUpdateService.KEY_MAX_TIME_TASK_POLLING_MILLIS, 1L); // seconds
        client.watchOrderWithToken("asdfg", new OrderStatusAdapter() {
            @Override
            public void onOrderArrived(Order order) {
                heard.add("arrived");
            }
        });
        // Disconnecting before the dispatch call means the status change can only reach the
        // listener through the service's polling.
        client.disconnect();
        await(() -> heard.contains("disconnect"));
        dispatch("orders/asdfg?status=arrived");

        // From the service's own tick: IS_CONNECTED, the client's answer, CHECK_FOR_MESSAGES, HTTP.
        AtomicReference<ServiceController<ServerUpdateService>> service = new AtomicReference<>();
        await(() -> {
            // Each pass delivers any newly queued starts and creates the service on the first one.
            // The controller sits in an AtomicReference because the lambda cannot assign a local
            // variable.
            service.set(StandIn.handServiceStarts(service.get()));
            return heard.contains("arrived");
        });
        service.get().destroy();
    }

    @Test
    public void aLiveConnectionWithRecentEventsIsNotPolledADownOneIs() {
        List<Integer> results = new CopyOnWriteArrayList<>();
        // With a null Handler, onReceiveResult runs directly in the thread that calls send.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                results.add(resultCode);
            }
        };
        Intent register = new Intent().putExtra(ServerUpdateService.COMMAND, ServerUpdateService.REGISTER_RECEIVER)
                .putExtra(ServerUpdateService.RECEIVER, receiver);
        // A service started again in the same process polls at the same default interval.
        Robolectric.buildService(ServerUpdateService.class).create().withIntent(register).startCommand(0, 1).destroy();
        ServiceController<ServerUpdateService> service = Robolectric.buildService(ServerUpdateService.class).create();
        service.withIntent(register).startCommand(0, 1);
        // 240_000 ms is four minutes. The check shows the static still holds its default after one
        // instance was created and destroyed.
        assertEquals(240_000, ServerUpdateService.MAX_TIME_TASK_POLLING_MILLIS);
        Intent isConnected = new Intent().putExtra(ServerUpdateService.COMMAND, ServerUpdateService.IS_CONNECTED)
                .putExtra(ServerUpdateService.IS_CONNECTED_PARAM, true);

        // putExtra changes the shared intent in place. It now says connected, with a last event
        // time of the present moment.
        service.withIntent(isConnected.putExtra(ServerUpdateService.LAST_EVENT_TIME_PARAM, System.currentTimeMillis()))
                .startCommand(0, 2);
        StandIn.await(() -> true);
        assertTrue(results.isEmpty());

        // The intent still carries the recent LAST_EVENT_TIME from before, so only the connection
        // flag differs from the previous command.
        service.withIntent(isConnected.putExtra(ServerUpdateService.IS_CONNECTED_PARAM, false)).startCommand(0, 3);
        StandIn.await(() -> !results.isEmpty());
        // Exactly one result is expected, and it must be CHECK_FOR_MESSAGES.
        assertEquals(List.of(ServerUpdateService.CHECK_FOR_MESSAGES), results);
        service.destroy();
    }
}
