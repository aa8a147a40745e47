/*
 * Turns named real-time events with JSON payloads into typed callbacks. handleEvent matches the
 * event name against the RealTimeEventHandler constants and builds an Order, Driver or WayPoint
 * from the payload. It then passes that object, or just the way point id and ETA, to the
 * EventsCallback given at construction. Every call stamps lastEventTime, and onDisconnect clears
 * it, so getLastEventTime reads 0 before the first event and after a disconnect.
 */
package com.jalrano.ordertrack.realtime.api;

import android.util.Log;

import com.jalrano.ordertrack.models.Driver;
import com.jalrano.ordertrack.models.Order;
import com.jalrano.ordertrack.models.WayPoint;

import java.util.Date;

import org.json.JSONObject;

public class JalranoEventHandler implements RealTimeEventHandler{
    private static final String TAG = "JalranoEventHandler";

    protected EventsCallback eventsCallback;
    /**
     * Wall-clock milliseconds of the latest handleEvent call, handled or not; 0 means no call
     * since construction or the last onDisconnect.
     */
    protected long lastEventTime;

    public interface EventsCallback {
        void onDriverUpdate(Driver driver);
        void onOrderUpdate(Order order);
        void onWayPointArrived(long way_point_id);
        void onWayPointETAUpdated(long way_point_id, Date eta);
        void onWayPointDone(long way_point_id);
    }

    public JalranoEventHandler(EventsCallback eventsCallback) {
        this.eventsCallback = eventsCallback;
    }
    
    @Override
    public boolean handleEvent(String eventName, JSONObject data) {
        // Stamped before any matching, so an unknown name or a null payload still counts as
        // activity.
        lastEventTime = System.currentTimeMillis();
        if (EVENT_ORDER_UPDATE.equals(eventName) && data != null) {
            // With no callback the event is still reported as handled, and the payload is never
            // parsed.
            if (eventsCallback != null)
                eventsCallback.onOrderUpdate(new Order(data));
            return true;
        } else if (EVENT_DRIVER_LOCATION_CHANGED.equals(eventName) && data != null) {
            if (eventsCallback != null)
                eventsCallback.onDriverUpdate(new Driver(data));
            return true;
        } else if (EVENT_CONNECT_SUCCESS.equals(eventName)) {
            Log.i(TAG, "received connect success");
            return true;
        } else if (EVENT_ORDER_DONE.equals(eventName)) {
            Log.i(TAG, "received order done event");
        } else if (EVENT_WAY_POINT_ARRIVED.equals(eventName) && data != null) {
            if (eventsCallback != null) {
                // The way point is parsed only to pass its id on; only the ETA branch below also
                // forwards getEta.
                WayPoint wayPoint = new WayPoint(data);
                eventsCallback.onWayPointArrived(wayPoint.getId());
            }
            return true;
        } else if (EVENT_WAY_POINT_DONE.equals(eventName) && data != null) {
            if (eventsCallback != null) {
                WayPoint wayPoint = new WayPoint(data);
                eventsCallback.onWayPointDone(wayPoint.getId());
            }
            return true;
        } else if (EVENT_WAY_POINT_ETA_UPDATE.equals(eventName) && data != null) {
            if (eventsCallback != null) {
                WayPoint wayPoint = new WayPoint(data);
                eventsCallback.onWayPointETAUpdated(wayPoint.getId(), wayPoint.getEta());
            }
            return true;
        }

        // Reached for unknown names and for known payload events that arrive with null data.
        Log.v(TAG, "event " + eventName + " not handled");
        return false;
    }


    public long getLastEventTime() {
        return lastEventTime;
    }

    public void onDisconnect() {
        lastEventTime = 0;
    }
}
