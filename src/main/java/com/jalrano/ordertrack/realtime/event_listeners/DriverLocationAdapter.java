/*
 * Empty implementation of DriverLocationListener; the location callback does nothing unless a
 * subclass overrides it.
 */
package com.jalrano.ordertrack.realtime.event_listeners;

public class DriverLocationAdapter implements DriverLocationListener {

    @Override
    public void onLocationChanged(double latitude, double longitude) {

    }
}
