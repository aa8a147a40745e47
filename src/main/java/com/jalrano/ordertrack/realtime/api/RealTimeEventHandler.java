package com.jalrano.ordertrack.realtime.api;

import org.json.JSONObject;

/**
 * Implementations return false for events they ignore. data may be null.
 */
public interface RealTimeEventHandler {
    String EVENT_CONNECT_SUCCESS = "connect success";
    String EVENT_DRIVER_LOCATION_CHANGED = "location update";
    String EVENT_DRIVER_ACTIVITY_CHANGED = "activity change";
    String EVENT_ORDER_UPDATE = "order update";
    String EVENT_ORDER_DONE = "order done";
    String EVENT_WAY_POINT_ARRIVED = "way point arrived";
    String EVENT_WAY_POINT_DONE = "way point done";
    String EVENT_WAY_POINT_ETA_UPDATE = "way point eta updated";

    /**
     * All event names a handler may receive. JalranoEventHandler has no branch for activity change,
     * so it returns false for that event.
     */
    public String[] EVENTS = new String[]{
            EVENT_CONNECT_SUCCESS,
            EVENT_ORDER_UPDATE,
            EVENT_ORDER_DONE,
            EVENT_DRIVER_LOCATION_CHANGED,
            EVENT_DRIVER_ACTIVITY_CHANGED,
            EVENT_WAY_POINT_ARRIVED,
            EVENT_WAY_POINT_DONE,
            EVENT_WAY_POINT_ETA_UPDATE
    };


    /**
     * Handle an event
     *
     * @param eventName the name of the event
     * @param data      the event payload, may be null
     * @return true if event was handled. Otherwise false.
     */
    boolean handleEvent(String eventName, JSONObject data);

}
