package com.jalrano.ordertrack.realtime.api;

/**
 * Names of outgoing events. JalranoAck compares against them to choose which extras to return.
 */
public interface JalranoRealTimeAPI {
    String REAL_TIME_URL    = "https://realtime2-api.jalrano.com";
    String BROADCAST_EVENT_WATCH_ORDER = "watch order";
    String BROADCAST_EVENT_WATCH_DRIVER = "watch driver";
    String BROADCAST_EVENT_WATCH_WAY_POINT = "watch way point";
    /**
     * Sent by connectCustomer. The payload always carries dev_token, plus customer_id and
     * access_token when both are valid.
     */
    String BROADCAST_CUSTOMER_CONNECT = "customer connect";

    /**
     * Start watching an order status
     *
     * @param orderUuid the id of the order to watch
     * @param shareUuid optional share uuid
     */
    void watchOrder(String orderUuid, String shareUuid) throws RuntimeException;

    /**
     * Start watching an order status
     *
     * @param orderUuid   the id of the order to watch
     * @param accessToken the customer access token
     */
    void watchOrderWithCustomerToken(String orderUuid, String accessToken) throws RuntimeException;


    /**
     * Start watching an driver location
     *
     * @param driverId  driverId
     * @param shareUuid optional share uuid
     */
    void watchDriver(String driverId, String shareUuid) throws RuntimeException;

    /**
     * Start watching an way point
     *
     * @param orderUuid  the uuid of the order
     * @param wayPointId the id of the way point, greater than 0
     */
    void watchWayPoint(String orderUuid, long wayPointId);


    /**
     * Tell the real-time server you are a customer.
     * <p/>
     *
     * @param devToken    Your private token
     * @param accessToken The customer access token
     * @param customerId  The customer id
     */
    void connectCustomer(String devToken, String accessToken, long customerId);


}
