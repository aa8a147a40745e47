/*
 * Runs the two example activities under Robolectric and checks what they log under the
 * ClientExample tag. The customer example signs in, connects and reports order and driver updates,
 * and logs disconnected once destroyed; destroying it during sign-in keeps it disconnected. The
 * share example reports order and driver updates without signing in. Updates are sent with
 * dispatchUntil, which takes a server path and a condition to wait for.
 */
package com.jalrano.ordertrack;

import static com.jalrano.ordertrack.StandIn.await;
import static com.jalrano.ordertrack.StandIn.dispatchUntil;
import static org.junit.Assert.assertFalse;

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

    /**
     * A log line counts only when its message matches exactly.
     */
    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("ClientExample").stream().anyMatch(log -> log.msg.equals(message));
    }

    @Test
    public void customerExampleSignsInWatchesTheOrderThenItsDriver() {
        ActivityController<ExampleActivityWithCustomer> activity =
                Robolectric.buildActivity(ExampleActivityWithCustomer.class).setup();
        // The test waits for the connection before sending any update.
        await(() -> logged("connected"));
        dispatchUntil("orders/asdfg?status=started", () -> logged("order started"));
        dispatchUntil("drivers/driver-1?lat=1.25&lng=2.5", () -> logged("driver location: 1.25, 2.5"));
        // Destroying the activity must lead to a logged disconnect.
        activity.pause().stop().destroy();
        await(() -> logged("disconnected"));
    }

    @Test
    public void customerExampleClosedDuringSignInStaysDisconnected() {
        // The activity is destroyed straight after create, before its sign-in completes.
        Robolectric.buildActivity(ExampleActivityWithCustomer.class).create().destroy();
        await(() -> logged("sign in succeeded"));
        long end = System.currentTimeMillis() + 3000;
        // Stops at a connected log or after 3 seconds, whichever comes first; the assertion below
        // then requires that the 3 seconds ran out.
        await(() -> logged("connected") || System.currentTimeMillis() > end);
        assertFalse(logged("connected"));
    }

    @Test
    public void shareExampleTracksTheOrderAndItsDriver() {
        ActivityController<ExampleActivityWithShareUUID> activity =
                Robolectric.buildActivity(ExampleActivityWithShareUUID.class).setup();
        // No connected wait here, since the share example has no sign-in step to wait for.
        dispatchUntil("orders/asdfg?status=arrived", () -> logged("order arrived"));
        dispatchUntil("drivers/driver-1?lat=3.0&lng=4.0", () -> logged("driver location: 3.0, 4.0"));
        activity.pause().stop().destroy();
    }
}
