/*
 * Receives an acknowledgement's event name, success flag, message and possibly null extras.
 */
package com.jalrano.ordertrack.realtime.callbacks;

import org.json.JSONObject;

public interface RealTimeAckCallback {
    void onAck(String event,
               boolean success,
               String message,
               JSONObject data);
}
