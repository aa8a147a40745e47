/*
 * Adapts raw socket events to a RealTimeEventHandler. Both onEvent overloads keep the first
 * argument only when it is a JSONObject and pass null otherwise. The handler's result is
 * discarded, and the Ack argument is never used.
 */
package com.jalrano.ordertrack.realtime.callbacks;

import com.jalrano.ordertrack.realtime.api.RealTimeEventHandler;

import io.socket.client.Ack;

import org.json.JSONObject;

public abstract class ApiCallback implements RealTimeApiCallback {

    protected RealTimeEventHandler eventHandler;

    public ApiCallback(RealTimeEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }
    
    @Override
    public void onEvent(String event, Object... args) {
        JSONObject data = (args.length > 0 && args[0] instanceof JSONObject) ? (JSONObject) args[0] : null; 
        eventHandler.handleEvent(event, data);
    }

    @Override
    public void onEvent(String event, Ack ack, Object... args) {
        JSONObject data = (args.length > 0 && args[0] instanceof JSONObject) ? (JSONObject) args[0] : null;
        eventHandler.handleEvent(event, data);
    }
}
