package com.jalrano.ordertrack;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.jalrano.ordertrack.services.ServerUpdateService;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.TrackingServer;

/**
 * Runs the stand-in tracking server (stubs/) for a test class, and what tests do with it.
 */
public class StandIn extends ExternalResource {

    public final TrackingServer server = new TrackingServer();

    @Override
    protected void before() throws Throwable {
        server.start();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** A dispatch call on the stand-in, such as "orders/asdfg?status=started". */
    public static void dispatch(String call) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)
                new URL("http://localhost:" + TrackingServer.HTTP_PORT + "/dispatch/" + call).openConnection();
        connection.setRequestMethod("POST");
        assertTrue(connection.getResponseCode() == 200);
        connection.disconnect();
    }

    /** Repeats a dispatch call until the condition holds, for watches that go out in the background. */
    public static void dispatchUntil(String call, BooleanSupplier condition) {
        await(() -> {
            try {
                dispatch(call);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return condition.getAsBoolean();
        });
    }

    /** Hands each service start that the app asked for to the service, creating it first. */
    public static ServiceController<ServerUpdateService> handServiceStarts(ServiceController<ServerUpdateService> service) {
        Intent start;
        while ((start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(ServerUpdateService.class, start).create();
            }
            service.withIntent(start).startCommand(0, 0);
        }
        return service;
    }
}
