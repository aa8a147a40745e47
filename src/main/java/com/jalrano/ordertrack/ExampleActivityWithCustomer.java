/*
 * Signs a customer in once, keeps the token through the customer manager, connects the real-time
 * client with it, and then tracks an order and its driver. In onCreate, stored credentials connect
 * the client at once. Without them, a background sign-in connects the client when its result
 * arrives. The activity is itself the connection callback: on onConnect it watches the order, and
 * when that order starts it also watches the driver's location. onDestroy disconnects the client.
 */
package com.jalrano.ordertrack;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.jalrano.ordertrack.models.Driver;
import com.jalrano.ordertrack.models.Order;
import com.jalrano.ordertrack.realtime.callbacks.RealTimeConnectionCallback;
import com.jalrano.ordertrack.realtime.event_listeners.DriverLocationListener;
import com.jalrano.ordertrack.realtime.event_listeners.OrderStatusListener;

import java.io.IOException;

import org.json.JSONObject;

public class ExampleActivityWithCustomer extends Activity implements RealTimeConnectionCallback {

	private static final String TAG = "ClientExample";

	private static final String EXAMPLE_DEV_ACCESS_TOKEN = "aaaaa";
	private static final String EXAMPLE_MERCHANT_ID = "-1100";
	private static final String EXAMPLE_CUSTOMER_PHONE = "111";
	private static final String EXAMPLE_CONFIRMATION_CODE = "aaa";

	private static final String EXAMPLE_SHARED_UUID = "asdfg";
	private static final String EXAMPLE_UUID = "asdfg";

	private JalranoClient jalranoClient;
	private JalranoCustomerManager customerManager;

    /**
     * Gets coordinates only after watchDriver is called from onOrderStarted, and just logs them.
     */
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
			// The order and its driver may both be null, so driver tracking starts only when both
			// exist, using the driver UUID together with the shared UUID.
			if (order != null) {
				Driver driver = order.getDriver();

				if (driver != null) {
					jalranoClient.watchDriver(driver.getUUID(), EXAMPLE_SHARED_UUID, driverListener);
				} else {
					Log.i(TAG, "order started - driver is NULL");
				}
			}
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
		
		// The activity is passed as both the context and the connection callback, so onConnect
		// below runs when this client connects.
		jalranoClient = new JalranoClient(this, this, EXAMPLE_DEV_ACCESS_TOKEN, EXAMPLE_MERCHANT_ID);
		customerManager = jalranoClient.getCustomerManager();
		// Starts a sign-in only when no token is stored; the call returns at once because the
		// request runs on a background thread.
		signCustomerToJalranoOnce();

		if (customerManager.isSignedIn()) {
			// client will use stored credentials and connect immediately
			jalranoClient.connect(customerManager.getCredentials());
		}
	}
	
	@Override
	protected void onDestroy() {
		// Disconnects the client made in onCreate, before super.onDestroy.
		jalranoClient.disconnect();
		
		super.onDestroy();
	}
	
	/**
	 * Register customer to Jalrano platform and then set and use acquired access token
	 */
	private void signCustomerToJalranoOnce() {

		if (!customerManager.isSignedIn()) {
			AsyncTask<Void, Void, JSONObject> signInTask = new AsyncTask<Void, Void, JSONObject>() {

				@Override
				protected JSONObject doInBackground(Void... params) {

					try {
						// sign in customer and get access token
						return customerManager.signIn(EXAMPLE_CUSTOMER_PHONE, null,
								EXAMPLE_CONFIRMATION_CODE, EXAMPLE_MERCHANT_ID);
					} catch (IOException e) {
						// An IOException yields null, which onPostExecute ignores, so no connect
						// happens and nothing is retried.
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(JSONObject res) {
					
					// A result with neither "error" nor "access_token" is dropped without a log
					// line.
					if (res != null) {
						if (res.has("error")) {
							Log.e(TAG, res.optString("error"));
						} else if (res.has("access_token")){
							Log.i(TAG, "sign in succeeded");
							
							// Avoids a second connect if the client is already connected, and any
							// connect once the activity is destroyed, as nothing would disconnect it.
							if (!jalranoClient.isConnected() && !isDestroyed()) {
								// connect with acquired access token
								jalranoClient.connect(res.optString("access_token"));
							}
						}
					}
				}
			};
			signInTask.execute();
		}
	}

	@Override
	public void onConnect() {
		Log.i(TAG, "connected");
        // The order watch is only requested once connected, and orderListener in turn starts
        // driver tracking when the order starts.
        jalranoClient.watchOrderWithToken(EXAMPLE_UUID, orderListener);
	}

	/**
	 * Acknowledgements are ignored in this example.
	 */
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
}
