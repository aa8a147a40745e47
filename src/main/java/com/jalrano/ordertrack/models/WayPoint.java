package com.jalrano.ordertrack.models;

import java.util.Date;

import org.json.JSONObject;

/**
 * A way point of an order; its ETA comes in epoch milliseconds.
 */
public class WayPoint {

    private final long id;
    private final Date eta;

    public WayPoint(JSONObject wayPoint) {
        id = wayPoint.optLong("id");
        eta = wayPoint.has("eta") ? new Date(wayPoint.optLong("eta")) : null;
    }

    public long getId() {
        return id;
    }

    public Date getEta() {
        return eta;
    }
}
