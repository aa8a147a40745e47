/*
 * Single query reporting whether a network connection is available.
 */
package com.jalrano.ordertrack.realtime.callbacks;

public interface ConnectivityCallback {
    boolean isConnectionAvailable();
}
