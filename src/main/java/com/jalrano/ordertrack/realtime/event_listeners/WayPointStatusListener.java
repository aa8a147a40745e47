/*
 * Callbacks for way-point events keyed by a long id; the ETA update also passes the new Date.
 */
package com.jalrano.ordertrack.realtime.event_listeners;

import java.util.Date;

public interface WayPointStatusListener {

    void onWayPointDone(long wayPointId);

    void onWayPointETAUpdated(long wayPointId, Date updatedETA);

    void onWayPointArrived(long wayPointId);
}
