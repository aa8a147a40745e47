package com.jalrano.ordertrack;

import static com.jalrano.ordertrack.StandIn.await;
import static com.jalrano.ordertrack.StandIn.dispatch;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ExampleActivitiesTest {

    @Rule
    public final StandIn standIn = new StandIn();

    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("ClientExample").stream().anyMatch(log -> log.msg.equals(message));
    }

    /** Repeats a dispatch call until the example logs what it should give. */
    private static void dispatchUntilLogged(String call, String message) {
        await(() -> {
            try {
                dispatch(call);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return logged(message);
        });
    }

    @Test
    public void customerExampleSignsInWatchesTheOrderThenItsDriver() {
        ActivityController<ExampleActivityWithCustomer> activity =
                Robolectric.buildActivity(ExampleActivityWithCustomer.class).setup();
        await(() -> logged("connected"));
        dispatchUntilLogged("orders/asdfg?status=started", "order started");
        dispatchUntilLogged("drivers/driver-1?lat=1.25&lng=2.5", "driver location: 1.25, 2.5");
        activity.pause().stop().destroy();
        await(() -> logged("disconnected"));
    }

    @Test
    public void shareExampleTracksTheOrderAndItsDriver() {
        ActivityController<? extends Activity> activity =
                Robolectric.buildActivity(ExampleActivityWithShareUUID.class).setup();
        dispatchUntilLogged("orders/asdfg?status=arrived", "order arrived");
        dispatchUntilLogged("drivers/driver-1?lat=3.0&lng=4.0", "driver location: 3.0, 4.0");
        activity.pause().stop().destroy();
    }
}
