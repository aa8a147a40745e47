/*
 * Assembles a Gson JsonObject describing an order through chained calls that each return this
 * builder. way_points starts as an empty array and gains one object per addWayPoint call, and
 * inventory appears only after the first addInventoryItem. The scalar setters overwrite any
 * earlier value under the same key. build returns the live object itself, so calls made after
 * build still change it.
 */
package com.jalrano.ordertrack.http;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class OrderRequestBuilder {
    private static final String PARAM_ADDRESS = "address";
    private static final String PARAM_PHONE = "phone";
    private static final String PARAM_NOTES = "notes";
    private static final String PARAM_EMAIL = "email";
    private static final String PARAM_LAT = "lat";
    private static final String PARAM_LNG = "lng";
    public static final String PARAM_INVENTORY = "inventory";
    public static final String PARAM_WAY_POINTS = "way_points";
    public static final String PARAM_TEAM_ID = "team_id";
    public static final String PARAM_ASAP = "asap";
    public static final String PARAM_TITLE = "title";
    public static final String PARAM_TOTAL_PRICE = "total_price";

    protected JsonObject order;

    public OrderRequestBuilder() {
        order = new JsonObject();
        order.add(PARAM_WAY_POINTS, new JsonArray());
    }

    public JsonObject build() {
        return order;
    }

    public OrderRequestBuilder addWayPoint(
            final double lat,
            final double lng,
            final String address,
            final String phone,
            final String email,
            final String... notes) {

        // lat and lng are always written, while address, phone and email are written only when
        // they are non-null and non-empty.
        JsonObject wayPoint = new JsonObject();
        wayPoint.addProperty(PARAM_LAT, lat);
        wayPoint.addProperty(PARAM_LNG, lng);
        if (address != null && !address.isEmpty())
            wayPoint.addProperty(PARAM_ADDRESS, address);
        if (phone != null && !phone.isEmpty())
            wayPoint.addProperty(PARAM_PHONE, phone);
        if (email != null && !email.isEmpty())
            wayPoint.addProperty(PARAM_EMAIL, email);
        // With no notes, the varargs array has length 0 and no notes key is added; with notes a
        // and b, notes becomes the array [a, b].
        if (notes != null && notes.length > 0) {
            JsonArray arr = new JsonArray();
            for (String note : notes) {
                arr.add(new JsonPrimitive(note));
            }
            wayPoint.add(PARAM_NOTES, arr);
        }

        // Relies on the constructor having created way_points, so no existence check is needed
        // here.
        order.getAsJsonArray(PARAM_WAY_POINTS).add(wayPoint);

        return this;
    }

    public OrderRequestBuilder addInventoryItem(final long id, final int quantity) {
        // The array is created lazily, so an order with no items has no inventory key at all.
        if (!order.has(PARAM_INVENTORY))
            order.add(PARAM_INVENTORY, new JsonArray());

        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        // Repeated calls with the same id add separate entries rather than summing quantities.
        item.addProperty("quantity", quantity);
        order.getAsJsonArray(PARAM_INVENTORY).add(item);
        return this;
    }

    public OrderRequestBuilder setAsap(boolean asap) {
        order.addProperty(PARAM_ASAP, asap);
        return this;
    }

    public OrderRequestBuilder setTile(String title) {
        order.addProperty(PARAM_TITLE, title);
        return this;
    }

    public OrderRequestBuilder setTeamId(long teamId) {
        order.addProperty(PARAM_TEAM_ID, teamId);
        return this;
    }

    public OrderRequestBuilder setTotalPrice(float totalPrice) {
        order.addProperty(PARAM_TOTAL_PRICE, totalPrice);
        return this;
    }
}
