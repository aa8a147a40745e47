package com.jalrano.ordertrack.models;

import org.json.JSONObject;

/**
 * What a share UUID opens: the order, with its driver.
 */
public class SharedLocation {

    private final Order order;

    public SharedLocation(JSONObject sharedLocation) {
        JSONObject orderObject = sharedLocation.optJSONObject("order");
        order = orderObject != null ? new Order(orderObject) : null;
    }

    public Order getOrder() {
        return order;
    }
}
