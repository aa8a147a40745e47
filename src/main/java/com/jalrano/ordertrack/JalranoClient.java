/*
 * Joins the HTTP API, the customer manager, the real-time connection and ServerUpdateService
 * behind one object, and turns their callbacks into calls on the order, driver and way-point
 * listeners the app sets. connect stores the customer token, gives it to the HTTP API and opens
 * the real-time connection. When that connection reports onConnect, onRealTimeConnected identifies
 * the customer, re-watches a share-tracked order and driver, and registers serviceReceiver with
 * the service. The service then calls back through that receiver, either for the connection state
 * or to poll the watched order over HTTP. Socket events, watch acks and polled results all reach
 * onOrderUpdate.
 */
package com.jalrano.ordertrack;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import com.jalrano.ordertrack.http.AsyncTasks;
import com.jalrano.ordertrack.http.JalranoHttpApiManager;
import com.jalrano.ordertrack.http.connection.HttpConnectionManager;
import com.jalrano.ordertrack.models.Driver;
import com.jalrano.ordertrack.models.Order;
import com.jalrano.ordertrack.models.SharedLocation;
import com.jalrano.ordertrack.models.WayPoint;
import com.jalrano.ordertrack.realtime.api.JalranoEventHandler;
import com.jalrano.ordertrack.realtime.api.JalranoRealTimeAPI;
import com.jalrano.ordertrack.realtime.api.RealTimeAPIManager;
import com.jalrano.ordertrack.realtime.callbacks.ApiCallback;
import com.jalrano.ordertrack.realtime.callbacks.ConnectivityCallback;
import com.jalrano.ordertrack.realtime.callbacks.RealTimeAckCallback;
import com.jalrano.ordertrack.realtime.callbacks.RealTimeConnectionCallback;
import com.jalrano.ordertrack.realtime.connection.RealTimeConnectionManager;
import com.jalrano.ordertrack.realtime.event_listeners.DriverLocationListener;
import com.jalrano.ordertrack.realtime.event_listeners.OrderStatusListener;
import com.jalrano.ordertrack.realtime.event_listeners.WayPointStatusListener;
import com.jalrano.ordertrack.services.ServerUpdateService;
import com.jalrano.ordertrack.util.CrashHandler;

import java.util.Date;

import org.json.JSONObject;

/**
 * The library's entry point: creates and joins the HTTP API, the customer manager, the real-time
 * connection and the polling service, and hands server events to the listeners it is given.
 */
public class JalranoClient implements JalranoEventHandler.EventsCallback, ConnectivityCallback,
        RealTimeAckCallback, AsyncTasks.GetSharedLocationListener,
        AsyncTasks.WatchOrderAndGetSharedLocationListener, CrashHandler.CrashHandlerListener {

    private static final String TAG = "JalranoClient";

    /**
     * Receives the outcome of getMaskedNumber through the task that AsyncTasks builds for it.
     */
    public interface GetMaskedNumberListener {
        void onMaskedNumberRetrieved(String maskedNumber);

        void onMaskedNumberFailed(JSONObject error);
    }

    public interface OrderRateListener {
        void onRateSuccess(JSONObject response);

        void onRateFailed(JSONObject error);
    }

    private final Context context;
    private final RealTimeConnectionCallback connectionCallback;
    /**
     * Given to the customer manager at construction and sent again with connectCustomer on every
     * real-time connect.
     */
    private final String devToken;
    private final String merchantId;

    private final JalranoHttpApiManager httpApi;
    private final JalranoCustomerManager customerManager;
    private final AsyncTasks asyncTasks;
    private final JalranoEventHandler eventHandler;
    private final RealTimeConnectionManager connectionManager;
    private final RealTimeAPIManager realTimeApi;
    private final ResultReceiver serviceReceiver;

    /**
     * Stays null until connect runs. watchOrderWithToken and onRealTimeConnected send whatever
     * value it holds.
     */
    private String customerToken;
    /**
     * Set by watchOrderWithToken or from a fetched shared location. While it is null, the
     * service's CHECK_FOR_MESSAGES requests are ignored.
     */
    private String orderUuid;
    /**
     * Non-null only after connectAndStartTracking, and it selects the share-tracking paths in
     * onRealTimeConnected and onOrderUpdate.
     */
    private String shareUuid;
    /**
     * The driver currently watched in share mode. onOrderUpdate compares against it so that the
     * same driver is not watched twice.
     */
    private String sharedDriverUuid;

    /**
     * Each listener may be null; every dispatch below checks it first.
     */
    private OrderStatusListener orderListener;
    private DriverLocationListener driverListener;
    private WayPointStatusListener wayPointListener;

    public JalranoClient(Context context, RealTimeConnectionCallback connectionCallback,
                         String devToken, String merchantId) {
        // The application context is kept instead of the caller's, so a long-lived client does not
        // hold an Activity; the services are started and stopped through it.
        this.context = context.getApplicationContext();
        this.connectionCallback = connectionCallback;
        this.devToken = devToken;
        this.merchantId = merchantId;

        httpApi = new JalranoHttpApiManager(new HttpConnectionManager());
        customerManager = new JalranoCustomerManager(this.context, httpApi);
        // The developer token and merchant id go in at construction, so sign-in can use them
        // before any connect.
        customerManager.setCredentials(devToken, merchantId);
        // This client is both AsyncTasks listener, so shared-location and watch-order results
        // arrive in the callbacks further down.
        asyncTasks = new AsyncTasks(httpApi, this, this);
        // The handler is created only for its effect, with this client as its listener, and no
        // reference to it is kept; reports come back through reportCrash.
        new CrashHandler(this);

        eventHandler = new JalranoEventHandler(this);
        // The ApiCallback wraps eventHandler for server events. Its overrides route connect to
        // onRealTimeConnected, and route acks to onAck without data, so those acks are only
        // forwarded.
        connectionManager = new RealTimeConnectionManager(this.context, this,
                new ApiCallback(eventHandler) {
                    @Override
                    public void onConnect() {
                        onRealTimeConnected();
                    }

                    @Override
                    public void onAck(String funcName, boolean success, String err) {
                        JalranoClient.this.onAck(funcName, success, err, null);
                    }

                    @Override
                    public void onDisconnect() {
                        // The event handler learns of the disconnect before the app callback runs.
                        JalranoClient.this.eventHandler.onDisconnect();
                        if (connectionCallback != null)
                            connectionCallback.onDisconnect();
                    }

                    @Override
                    public void onError(String err) {
                        if (connectionCallback != null)
                            connectionCallback.onError(err);
                    }
                }, this);
        realTimeApi = new RealTimeAPIManager(connectionManager);

        // Posting to a main-looper Handler makes onServiceResult run on the main thread, whatever
        // thread the service sends from.
        serviceReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                onServiceResult(resultCode);
            }
        };
    }

    public JalranoCustomerManager getCustomerManager() {
        return customerManager;
    }

    /**
     * Opens the real-time connection as the customer that the token belongs to.
     */
    public void connect(String customerToken) {
        // The token goes to the HTTP API before connecting, so requests made once the connection
        // is up already carry it.
        this.customerToken = customerToken;
        httpApi.setCustomerAccessToken(customerToken);
        connectionManager.connect();
    }

    public void disconnect() {
        // Stopping the service ends the polling that onRealTimeConnected started.
        connectionManager.disconnect();
        context.stopService(new Intent(context, ServerUpdateService.class));
    }

    public boolean isConnected() {
        return connectionManager.isConnected();
    }

    /**
     * customerToken is null until connect has run. Storing orderUuid also enables the service's
     * CHECK_FOR_MESSAGES polling for this order.
     */
    public void watchOrderWithToken(String orderUuid, OrderStatusListener listener) {
        this.orderUuid = orderUuid;
        orderListener = listener;
        realTimeApi.watchOrderWithCustomerToken(orderUuid, customerToken);
    }

    /**
     * The driver UUID is not stored, so a reconnect re-watches only a share-mode sharedDriverUuid
     * and not this one.
     */
    public void watchDriver(String driverUuid, String shareUuid, DriverLocationListener listener) {
        driverListener = listener;
        realTimeApi.watchDriver(driverUuid, shareUuid);
    }

    public void watchWayPoint(String orderUuid, long wayPointId, WayPointStatusListener listener) {
        wayPointListener = listener;
        realTimeApi.watchWayPoint(orderUuid, wayPointId);
    }

    public void setOrderUpdateCallback(OrderStatusListener listener) {
        orderListener = listener;
    }

    public void setDriverLocationCallback(DriverLocationListener listener) {
        driverListener = listener;
    }

    /**
     * Tracks by share UUID alone: the shared location gives the order and its driver, which are
     * watched once connected.
     */
    public void connectAndStartTracking(String shareUuid) {
        // shareUuid is set before the lookup because onGetSharedLocationFinished and every later
        // share-mode branch depend on it.
        this.shareUuid = shareUuid;
        asyncTasks.getGetSharedLocationTask().execute(shareUuid);
    }

    public void getMaskedNumber(String orderUuid, GetMaskedNumberListener listener) {
        asyncTasks.getMaskedNumberTask(listener).execute(orderUuid, merchantId);
    }

    public void rate(String url, String ratingToken, int rating, OrderRateListener listener) {
        // The task takes string parameters, so the rating travels as its decimal text, for example
        // 4 becomes "4".
        asyncTasks.createAndGetRateTask(listener).execute(url, ratingToken, String.valueOf(rating));
    }

    private void onRealTimeConnected() {
        // Runs on every connect, reconnects included, so the server always knows the customer
        // before any watch that follows.
        realTimeApi.connectCustomer(devToken, customerToken, customerManager.getCustomerId());
        // Only share-mode tracking is re-watched here; an order watched by token is not watched
        // again after a reconnect.
        if (shareUuid != null && orderUuid != null) {
            realTimeApi.watchOrder(orderUuid, shareUuid);
            if (sharedDriverUuid != null)
                realTimeApi.watchDriver(sharedDriverUuid, shareUuid);
        }

        // The receiver is registered again on every connect, which lets the service ask this
        // client for state.
        context.startService(new Intent(context, ServerUpdateService.class)
                .putExtra(ServerUpdateService.COMMAND, ServerUpdateService.REGISTER_RECEIVER)
                .putExtra(ServerUpdateService.RECEIVER, serviceReceiver));

        // The app hears of the connection only after the watches and the service registration have
        // been queued.
        if (connectionCallback != null)
            connectionCallback.onConnect();
    }

    private void onServiceResult(int resultCode) {
        // The service's question is answered by another startService call that carries the live
        // connection state and eventHandler's last event time.
        if (resultCode == ServerUpdateService.IS_CONNECTED) {
            context.startService(new Intent(context, ServerUpdateService.class)
                    .putExtra(ServerUpdateService.COMMAND, ServerUpdateService.IS_CONNECTED)
                    .putExtra(ServerUpdateService.IS_CONNECTED_PARAM, isConnected())
                    .putExtra(ServerUpdateService.LAST_EVENT_TIME_PARAM, eventHandler.getLastEventTime()));
        } else if (resultCode == ServerUpdateService.CHECK_FOR_MESSAGES && orderUuid != null) {
            // The poll is sent even when shareUuid is null, which happens when the order was
            // watched by token.
            asyncTasks.getWatchOrderAndGetSharedLocationTask().execute(orderUuid, shareUuid);
        }
    }

    @Override
    public void onOrderUpdate(Order order) {
        Driver driver = order.getDriver();
        // When tracking by share UUID, a driver the order gets later is watched too.
        if (shareUuid != null && driver != null && !driver.getUUID().equals(sharedDriverUuid)) {
            // Example: a shared location without a driver leaves this null, so the first update
            // that carries driver-1 starts a watch, and later driver-1 updates skip it.
            sharedDriverUuid = driver.getUUID();
            realTimeApi.watchDriver(sharedDriverUuid, shareUuid);
        }

        // Returning here still leaves the driver watch above in effect, even for an update without
        // a listener or a status.
        if (orderListener == null || order.getStatus() == null)
            return;

        switch (order.getStatus()) {
            case "assigned":
                orderListener.onOrderAssigned(order);
                break;
            case "accepted":
                orderListener.onOrderAccepted(order);
                break;
            case "started":
                orderListener.onOrderStarted(order);
                break;
            case "arrived":
                orderListener.onOrderArrived(order);
                break;
            // Unlike the other statuses, done and canceled pass no order to the listener.
            case "done":
                orderListener.onOrderDone();
                break;
            case "canceled":
                orderListener.onOrderCanceled();
                break;
            default:
                // An unexpected status is only logged and reaches no listener.
                Log.w(TAG, "unknown order status " + order.getStatus());
        }
    }

    @Override
    public void onDriverUpdate(Driver driver) {
        // The listener gets only the coordinates, not the driver's UUID.
        if (driverListener != null)
            driverListener.onLocationChanged(driver.getLat(), driver.getLng());
    }

    @Override
    public void onWayPointArrived(long way_point_id) {
        if (wayPointListener != null)
            wayPointListener.onWayPointArrived(way_point_id);
    }

    @Override
    public void onWayPointETAUpdated(long way_point_id, Date eta) {
        if (wayPointListener != null)
            wayPointListener.onWayPointETAUpdated(way_point_id, eta);
    }

    @Override
    public void onWayPointDone(long way_point_id) {
        if (wayPointListener != null)
            wayPointListener.onWayPointDone(way_point_id);
    }

    @Override
    public boolean isConnectionAvailable() {
        // The check answers false when there is no ConnectivityManager or no active network.
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    @Override
    public void onAck(String event, boolean success, String message, JSONObject data) {
        // A watch reply carries the current state: the order's shared location or the way point.
        if (success && data != null && data.has("shared_location")) {
            // Example: data {"shared_location":{"order":{"status":"started"}}} goes through
            // onOrderUpdate and ends in onOrderStarted.
            watchOrderAndGetSharedLocationSuccess(new SharedLocation(data.optJSONObject("shared_location")));
        } else if (success && data != null && JalranoRealTimeAPI.BROADCAST_EVENT_WATCH_WAY_POINT.equals(event)
                && data.has("eta")) {
            // A watch-way-point reply's ETA is routed through onWayPointETAUpdated, so the
            // listener sees it as it sees a live update.
            WayPoint wayPoint = new WayPoint(data);
            onWayPointETAUpdated(wayPoint.getId(), wayPoint.getEta());
        }
        // Forwarded on every ack, success or not, after any dispatch above.
        if (connectionCallback != null)
            connectionCallback.onAck(event, success, message);
    }

    @Override
    public void onGetSharedLocationFinished(SharedLocation sharedLocation) {
        Order order = sharedLocation != null ? sharedLocation.getOrder() : null;
        // With no shared location or no order inside it, the app gets an error naming the share
        // UUID, and nothing connects.
        if (order == null) {
            if (connectionCallback != null)
                connectionCallback.onError("no shared location for " + shareUuid);
            return;
        }

        orderUuid = order.getUuid();
        // The driver may be missing here. onOrderUpdate starts watching the driver once a later
        // update carries one.
        sharedDriverUuid = order.getDriver() != null ? order.getDriver().getUUID() : null;
        // Connects as the stored customer; onRealTimeConnected then watches orderUuid under
        // shareUuid.
        connect(customerManager.getCredentials());
    }

    @Override
    public void onGetSharedLocationCancelled() {
        Log.w(TAG, "getting the shared location was cancelled");
    }

    @Override
    public void watchOrderAndGetSharedLocationSuccess(SharedLocation sharedLocation) {
        // A shared location without an order is ignored.
        if (sharedLocation.getOrder() != null)
            onOrderUpdate(sharedLocation.getOrder());
    }

    @Override
    public void watchOrderAndGetSharedLocationFailed() {
        Log.w(TAG, "checking the watched order failed");
    }

    @Override
    public void reportCrash(String error) {
        // Each crash report is sent by its own async task.
        asyncTasks.createAndGetReportExceptionTask().execute(error);
    }
}
