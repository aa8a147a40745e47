/*
 * Tracks an order by a share UUID alone, with no customer sign-in. onCreate builds the client with
 * a separate callback object and registers the order and driver listeners. Only then does it call
 * connectAndStartTracking. onDestroy disconnects the client, and every callback just logs.
 */
package com.jalrano.ordertrack;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.jalrano.ordertrack.models.Order;
import com.jalrano.ordertrack.realtime.callbacks.RealTimeConnectionCallback;
import com.jalrano.ordertrack.realtime.event_listeners.DriverLocationListener;
import com.jalrano.ordertrack.realtime.event_listeners.OrderStatusListener;

/**
 * Example activity to receive Order status and Driver location update callbacks
 * using ShareUUID
 */
public class ExampleActivityWithShareUUID extends Activity {

	private static final String TAG = "ClientExample";

	private static final String EXAMPLE_DEV_ACCESS_TOKEN = "aaaaa";
	private static final String EXAMPLE_MERCHANT_ID = "-1100";

	private static final String EXAMPLE_SHARED_UUID = "asdfg";

	private JalranoClient jalranoClient;

    /**
     * Unlike the customer example, the connection callback is a field rather than the activity,
     * and its onConnect starts no watching; tracking is requested in onCreate instead.
     */
    private RealTimeConnectionCallback connectionCallback = new RealTimeConnectionCallback() {
        @Override
        public void onConnect() {
            Log.i(TAG, "connected");
        }

        @Override
        public void onAck(String funcName, boolean success, String err) {
        }

        @Override
        public void onDisconnect() {
            Log.i(TAG, "disconnected");
        }

        @Override
        public void onError(String err) {
            Log.e(TAG, err);
        }
    };

	private DriverLocationListener driverListener = new DriverLocationListener() {
		@Override
		public void onLocationChanged(double lat, double lng) {
			Log.i(TAG, "driver location: " + lat + ", " + lng);
		}
	};

	private OrderStatusListener orderListener = new OrderStatusListener() {
		@Override
		public void onOrderAssigned(Order order) {
			Log.i(TAG, "order assigned");
		}

		@Override
		public void onOrderAccepted(Order order) {
			Log.i(TAG, "order accepted");
		}

		@Override
		public void onOrderStarted(Order order) {
			Log.i(TAG, "order started");
		}

		@Override
		public void onOrderArrived(Order order) {
			Log.i(TAG, "order arrived");
		}

		@Override
		public void onOrderDone() {
			Log.i(TAG, "order done");
		}

		@Override
		public void onOrderCanceled() {
			Log.i(TAG, "order canceled");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		jalranoClient = new JalranoClient(this, connectionCallback, EXAMPLE_DEV_ACCESS_TOKEN, EXAMPLE_MERCHANT_ID);
		// Both listeners are set before connectAndStartTracking, so they are in place when
		// tracking is requested.
		jalranoClient.setOrderUpdateCallback(orderListener);
		jalranoClient.setDriverLocationCallback(driverListener);
		jalranoClient.connectAndStartTracking(EXAMPLE_SHARED_UUID);
	}

	@Override
	protected void onDestroy() {
		// Disconnects before super.onDestroy, matching the connect started in onCreate.
		jalranoClient.disconnect();

		super.onDestroy();
	}
}
