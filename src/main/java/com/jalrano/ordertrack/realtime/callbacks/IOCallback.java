/*
 * Listener for socket lifecycle changes, errors, the chosen transport, keep-alives and named
 * events with an optional Ack.
 */
package com.jalrano.ordertrack.realtime.callbacks;

import io.socket.client.Ack;
import io.socket.engineio.client.Transport;

public interface IOCallback {
    void onConnect();

    void onDisconnect();

    void onReconnect();

    void onError(final Exception e);

    void onReconnectFailed(final Exception e);

    void onTransport(Transport transport);

    void on(String event, final Ack ack, final Object... args);

    void onKeepAlive();
}
