/*
 * Acknowledgement handler bound to one outgoing event name. When the server replies with a
 * JSONObject, it reads success and message, picks event-specific extras and then calls the
 * RealTimeAckCallback. A reply whose first argument is not a JSONObject is dropped with no
 * callback.
 */
package com.jalrano.ordertrack.realtime.connection;

import com.jalrano.ordertrack.realtime.api.JalranoRealTimeAPI;
import com.jalrano.ordertrack.realtime.callbacks.RealTimeAckCallback;

import io.socket.client.Ack;

import org.json.JSONException;
import org.json.JSONObject;

public class JalranoAck implements Ack {

    protected String event;
    protected RealTimeAckCallback ackCallback;

    public JalranoAck(RealTimeAckCallback ackCallback, String event) {
        this.ackCallback = ackCallback;
        this.event = event;
    }

    @Override
    public void call(Object... args) {
        JSONObject object;
        if (args != null && args.length > 0 && args[0] instanceof JSONObject) {
            object = (JSONObject) args[0];

            // optBoolean yields false when success is missing, so an absent flag reads as failure.
            boolean success = object.optBoolean("success");
            JSONObject data = getExtras(object);
            ackCallback.onAck(event,
                    success,
                    object.optString("message"),
                    data);
        }
    }

    private JSONObject getExtras(JSONObject object) {
        // For watch order, the extras are a new object with shared_location and with uuid copied
        // from share_uuid. putOpt skips null values, so a missing field leaves no key. Watch way
        // point returns the reply's way_point object, and every other event gets null.
        if (JalranoRealTimeAPI.BROADCAST_EVENT_WATCH_ORDER.equals(event)) {
            JSONObject data = new JSONObject();
            try {
                data.putOpt("shared_location", object.optJSONObject("shared_location"));
                data.putOpt("uuid", object.optString("share_uuid", null));
                return data;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (JalranoRealTimeAPI.BROADCAST_EVENT_WATCH_DRIVER.equals(event)) {
            return null;
        } else if (JalranoRealTimeAPI.BROADCAST_EVENT_WATCH_WAY_POINT.equals(event)) {
            return object.optJSONObject("way_point");
        }
        return null;
    }
}
