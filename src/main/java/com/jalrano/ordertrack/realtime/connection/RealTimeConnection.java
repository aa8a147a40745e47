/*
 * Connection contract used by RealTimeAPIManager: lifecycle control, state and transport queries,
 * and broadcast of a named event with any payload objects.
 */
package com.jalrano.ordertrack.realtime.connection;

/**
 * @see com.jalrano.ordertrack.realtime.api.RealTimeAPIManager
 */
public interface RealTimeConnection {
    void connect();

    void disconnect();

    void reconnect();

    boolean isConnected();

    boolean isConnecting();

    String getTransport();

    void broadcast(String event, Object ...objects);

}
