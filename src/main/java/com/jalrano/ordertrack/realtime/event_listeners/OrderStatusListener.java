/*
 * Callbacks for order status changes; four pass the affected Order, while cancel and done take no
 * arguments.
 */
package com.jalrano.ordertrack.realtime.event_listeners;

import com.jalrano.ordertrack.models.Order;

public interface OrderStatusListener {

    void onOrderAccepted(Order order);

    void onOrderAssigned(Order order);

    void onOrderArrived(Order order);

    void onOrderStarted(Order order);

    void onOrderCanceled();

    void onOrderDone();
}
