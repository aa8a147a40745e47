/*
 * Callback that receives a driver's new position as double latitude and longitude values.
 */
package com.jalrano.ordertrack.realtime.event_listeners;

public interface DriverLocationListener {

    void onLocationChanged(double latitude, double longitude);
}
