/*
 * Builds the JSON payloads for the watch and customer-connect requests and sends each through the
 * RealTimeConnection given to the constructor, under the event names from JalranoRealTimeAPI.
 * Required ids are checked first, and a missing one throws RuntimeException before anything is
 * sent. Optional fields are added only when non-empty. A JSONException while filling a watch
 * payload is printed and the broadcast is skipped, whereas connectCustomer still sends whatever
 * was filled.
 */
package com.jalrano.ordertrack.realtime.api;

import android.text.TextUtils;

import com.jalrano.ordertrack.realtime.connection.RealTimeConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @see com.jalrano.ordertrack.realtime.api.JalranoRealTimeAPI
 */
public class RealTimeAPIManager implements JalranoRealTimeAPI {

    protected RealTimeConnection connection;

    public RealTimeAPIManager(RealTimeConnection connectionManager) {
        this.connection = connectionManager;
    }

    @Override
    public void watchOrder(final String orderUuid, final String shareUuid) throws RuntimeException {
        // TextUtils.isEmpty treats null and an empty string alike, so both throw.
        if (TextUtils.isEmpty(orderUuid))
            throw new RuntimeException("order uuid must not be empty or null");

        JSONObject object = new JSONObject();
        try {
            object.putOpt("order_uuid", orderUuid);
            // share_uuid is left out rather than sent empty; JalranoAck reads a share_uuid field
            // from the watch-order reply.
            if (!TextUtils.isEmpty(shareUuid))
                object.putOpt("share_uuid", shareUuid);

            connection.broadcast(BROADCAST_EVENT_WATCH_ORDER, object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void watchOrderWithCustomerToken(final String orderUuid, final String customerToken) throws RuntimeException {
        if(TextUtils.isEmpty(orderUuid))
            throw new RuntimeException("order uuid must not be empty or null");
        if(TextUtils.isEmpty(customerToken))
            throw new RuntimeException("access token must not be empty or null");

        JSONObject object = new JSONObject();
        try {
            object.putOpt("order_uuid", orderUuid);
            object.putOpt("access_token", customerToken);

            // Same event as watchOrder; the payload differs only by carrying access_token in place
            // of share_uuid.
            connection.broadcast(BROADCAST_EVENT_WATCH_ORDER, object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void watchDriver(String driverId, String shareUuid) throws RuntimeException {
        if (TextUtils.isEmpty(driverId))
            throw new RuntimeException("driver uuid must not be empty or null");
        JSONObject object = new JSONObject();
        try {
            object.putOpt("driver_uuid", driverId);
            if (!TextUtils.isEmpty(shareUuid))
                object.put("share_uuid", shareUuid);

            connection.broadcast(BROADCAST_EVENT_WATCH_DRIVER, object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void watchWayPoint(String orderUuid, long wayPointId) {
        // Rejects ids of 0 or below as well as an empty order uuid, so watchWayPoint("abc", 0)
        // throws.
        if (TextUtils.isEmpty(orderUuid) || wayPointId <= 0)
            throw new RuntimeException("order_uuid must not be empty or null and way_point_uuid must greater than 0");

        JSONObject object = new JSONObject();
        try {
            object.putOpt("way_point_id", wayPointId);
            object.putOpt("order_uuid", orderUuid);
            connection.broadcast(BROADCAST_EVENT_WATCH_WAY_POINT, object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void connectCustomer(String devToken, String customerToken, long customerId) {
        JSONObject object = new JSONObject();
        try {
            // Customer id and token go out only as a pair: with customerId 0 or an empty token,
            // the payload holds dev_token alone.
            if (customerId > 0 && !TextUtils.isEmpty(customerToken)) {
                object.putOpt("customer_id", customerId);
                object.putOpt("access_token", customerToken);
            }
            object.putOpt("dev_token", devToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Outside the try, so the payload is sent even if a put failed partway.
        connection.broadcast(BROADCAST_CUSTOMER_CONNECT, object);
    }
}
