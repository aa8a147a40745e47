/*
 * Adds named-event delivery, with or without an Ack, to the connection callbacks.
 */
package com.jalrano.ordertrack.realtime.callbacks;

import io.socket.client.Ack;

public interface RealTimeApiCallback extends RealTimeConnectionCallback {
    void onEvent(String event, Ack ack, Object... args);

    void onEvent(String event, Object... args);
}
