/*
 * Declares the service's HTTP operations: customer sign-in, shared-location lookups, order
 * watching by share UUID or by access token, rating, and order lookup. Each one returns the reply
 * as a JSON object and may throw IOException, and a set of numbered error codes is defined
 * alongside them.
 */
package com.jalrano.ordertrack.http;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Jalrano HTTP API interface
 */
public interface JalranoHttpApi {

    /**
     * Seven distinct codes, 1 to 7; nothing here says where they are set or read.
     */
    int ERROR_CODE_GENERAL_HTTP_ERROR = 0x01;
    int ERROR_CODE_UNKNOWN = 0x02;
    int ERROR_CODE_API_ERROR = 0x03;
    int ERROR_CODE_TOO_MANY_REQUESTS = 0x04;
    int ERROR_CODE_EXPIRED = 0x05;
    int ERROR_CODE_NO_VALID_SHARED_LOCATION = 0x06;
    int ERROR_CODE_NO_VALID_ACCESS_TOKEN = 0x07;

    JSONObject signIn(String phone, String name, String code) throws IOException;

    JSONObject getSharedLocation(String shareUUID) throws IOException;

    JSONObject getSharedLocationCoordinates(String shareUUID) throws IOException;

    /**
     * AsyncTasks chooses between these two calls by whether a share UUID was given.
     */
    JSONObject watchOrderWithShareUUID(String orderUUID, String shareUUID) throws IOException;

    JSONObject watchOrderWithAccessToken(String orderUUID) throws IOException;

    JSONObject rate(String url, String ratingToken, int rating) throws IOException;

    JSONObject getOrder(String orderUUID, String shareUUID) throws IOException;
}
