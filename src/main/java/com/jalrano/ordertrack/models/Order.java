package com.jalrano.ordertrack.models;

import org.json.JSONObject;

/**
 * An order as the server sends it: uuid, status and, once assigned, its driver.
 */
public class Order {

    private final String uuid;
    private final String status;
    private final Driver driver;

    public Order(JSONObject order) {
        uuid = order.optString("uuid", null);
        status = order.optString("status", null);
        JSONObject driverObject = order.optJSONObject("driver");
        driver = driverObject != null ? new Driver(driverObject) : null;
    }

    public String getUuid() {
        return uuid;
    }

    public String getStatus() {
        return status;
    }

    public Driver getDriver() {
        return driver;
    }
}
