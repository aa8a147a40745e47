package com.jalrano.ordertrack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.jalrano.ordertrack.services.ServerUpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * Host for the example activities, run only when named (see the README): builds the activity that
 * -Dexample names, keeps the main looper running for -Dseconds, hands the service starts and stops
 * that the app asks for to ServerUpdateService, then destroys the activity. Log output goes to
 * stdout.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Class<? extends Activity> example = Class.forName(getClass().getPackage().getName() + "."
                + System.getProperty("example", "ExampleActivityWithCustomer")).asSubclass(Activity.class);
        ActivityController<? extends Activity> activity = Robolectric.buildActivity(example).setup();

        ServiceController<ServerUpdateService> service = null;
        long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 60);
        while (System.currentTimeMillis() < end) {
            service = StandIn.handServiceStarts(service);
            if (service != null && shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null) {
                service.destroy();
                service = null;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        activity.pause().stop().destroy();
    }
}
