/*
 * Gives all three way-point callbacks empty bodies, so a subclass overrides only those it needs;
 * each identifies the way point by a long id.
 */
package com.jalrano.ordertrack.realtime.event_listeners;

import java.util.Date;

public class WayPointStatusAdapter implements WayPointStatusListener {
    @Override
    public void onWayPointDone(long wayPointId) {
    }

    @Override
    public void onWayPointETAUpdated(long wayPointId, Date updatedETA) {
    }

    @Override
    public void onWayPointArrived(long wayPointId) {
    }
}
