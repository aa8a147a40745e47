/*
 * Checks the JSON that OrderRequestBuilder produces: the key each setter writes, that inventory
 * appears only once an item has been added, and how a way point is written, with empty and null
 * arguments left out.
 */
package com.jalrano.ordertrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.JsonObject;
import com.jalrano.ordertrack.http.OrderRequestBuilder;

import org.junit.Test;

public class OrderRequestBuilderTest {

    @Test
    public void buildsTheBodyItsSettersDescribe() {
        // setTile writes the title key, as the assertions below show.
        OrderRequestBuilder builder = new OrderRequestBuilder()
                .setTile("lunch").setTeamId(3).setAsap(true).setTotalPrice(12.5f)
                .addWayPoint(0, 34.5, "", null, "a@b.c", "ring twice");
        // Without an inventory item, build emits no inventory key at all.
        assertFalse(builder.build().has(OrderRequestBuilder.PARAM_INVENTORY));

        // Building again on the same builder takes in the item added since the first build.
        JsonObject order = builder.addInventoryItem(9, 2).build();
        assertEquals("lunch", order.get("title").getAsString());
        assertEquals(3, order.get("team_id").getAsLong());
        assertEquals(12.5f, order.get("total_price").getAsFloat(), 0);
        assertEquals("{\"lat\":0.0,\"lng\":34.5,\"email\":\"a@b.c\",\"notes\":[\"ring twice\"]}",
                order.getAsJsonArray("way_points").get(0).toString());
        assertEquals("[{\"id\":9,\"quantity\":2}]", order.getAsJsonArray("inventory").toString());
    }
}
