/*
 * Checks that, once a JalranoClient exists, an uncaught exception whose trace passes through
 * RealTimeAPIManager appears in standIn.server.reports, while one thrown only from
 * Integer.parseInt does not.
 */
package com.jalrano.ordertrack;

import static com.jalrano.ordertrack.StandIn.await;
import static org.junit.Assert.assertTrue;

import com.jalrano.ordertrack.realtime.api.RealTimeAPIManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void crashesFromThisPackageAreReportedOthersAreNot() throws Exception {
        // The client is built only for its constructor's effect; no reference is needed.
        new JalranoClient(RuntimeEnvironment.getApplication(), null, "aaaaa", "-1100");

        // The exception is thrown inside RealTimeAPIManager.watchOrder on a thread of its own, so
        // nothing catches it there.
        crash(() -> new RealTimeAPIManager(null).watchOrder("", null));
        await(() -> standIn.server.reports.stream().anyMatch(r -> r.contains("RealTimeAPIManager.watchOrder")));

        crash(() -> Integer.parseInt("x"));
        // The pause gives any report of the parseInt failure time to arrive before the check
        // below.
        Thread.sleep(500);
        await(() -> true);
        assertTrue(standIn.server.reports.stream().noneMatch(r -> r.contains("parseInt")));
    }

    /**
     * The runnable goes on a new thread that is then joined, so its exception stays uncaught on
     * that thread and does not fail the test thread.
     */
    private static void crash(Runnable runnable) throws InterruptedException {
        Thread thread = new Thread(runnable);
        thread.start();
        thread.join();
    }
}
