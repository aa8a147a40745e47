/*
 * Reads a driver's uuid and coordinates from server JSON. A missing uuid gives null, and a missing
 * or non-numeric coordinate gives NaN, the default of optDouble.
 */
package com.jalrano.ordertrack.models;

import org.json.JSONObject;

/**
 * A driver and the last location the server knows.
 */
public class Driver {

    private final String uuid;
    private final double lat;
    private final double lng;

    public Driver(JSONObject driver) {
        uuid = driver.optString("uuid", null);
        lat = driver.optDouble("lat");
        lng = driver.optDouble("lng");
    }

    public String getUUID() {
        return uuid;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
