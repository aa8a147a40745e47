/*
 * Holds one outcome of an HTTP call: a status code with its parsed JSON body, or an exception with
 * no data and status -1. success() accepts 200 only, so any other 2xx code counts as a failure.
 */
package com.jalrano.ordertrack.http;

import org.json.JSONObject;

public class JalranoResponse {

    private static final int NO_STATUS_CODE = -1;
    private JSONObject responseData;
    private final int statusCode;
    private Exception exception;

    public JalranoResponse(int statusCode, JSONObject data) {
        this.responseData = data;
        this.statusCode = statusCode;
    }

    public JalranoResponse(Exception e) {
        this.exception = e;
        statusCode = NO_STATUS_CODE;
    }

    public boolean success() {
        return statusCode == 200;
    }

    public JSONObject getData() {
        return responseData;
    }

    public Exception getException() {
        return exception;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
