package com.jalrano.ordertrack.realtime.callbacks;

/**
 * Connection state of the real-time server, and the replies to what was sent to it.
 */
public interface RealTimeConnectionCallback {
    void onConnect();

    void onAck(String funcName, boolean success, String err);

    void onDisconnect();

    void onError(String err);
}
