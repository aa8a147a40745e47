/*
 * An IOException that carries the Apache HTTP request and the status line of its reply, so a
 * failed call can pass through IOException signatures and still be inspected.
 */
package com.jalrano.ordertrack.http;

import java.io.IOException;

import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpUriRequest;

class JalranoHttpException extends IOException {

    protected HttpUriRequest request;
    protected StatusLine statusLine;

    JalranoHttpException(final HttpUriRequest request, final StatusLine statusLine) {
        this.request = request;
        this.statusLine = statusLine;
    }

    public StatusLine getStatusLine() {
        return this.statusLine;
    }

    public HttpUriRequest getRequest() {
        return this.request;
    }
}
