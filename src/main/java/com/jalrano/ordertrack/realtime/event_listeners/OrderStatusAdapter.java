/*
 * Implements every OrderStatusListener callback with an empty body, so a subclass can override
 * only the order events it handles. The canceled and done callbacks receive no Order.
 */
package com.jalrano.ordertrack.realtime.event_listeners;

import com.jalrano.ordertrack.models.Order;

public class OrderStatusAdapter implements OrderStatusListener {

    @Override
    public void onOrderAccepted(Order order) {

    }

    @Override
    public void onOrderAssigned(Order order) {

    }

    @Override
    public void onOrderArrived(Order order) {

    }

    @Override
    public void onOrderStarted(Order order) {

    }

    @Override
    public void onOrderCanceled() {

    }

    @Override
    public void onOrderDone() {

    }
}
