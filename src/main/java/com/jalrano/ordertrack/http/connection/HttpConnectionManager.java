/*
 * Sends the library's HTTP requests with HttpURLConnection and wraps each reply as a
 * JalranoResponse. The GET and POST helpers prefix JalranoHttpApiManager's server URL, while post
 * takes a full URL; all of them run through send. send adds the developer-token header once one is
 * set, writes any body as UTF-8 JSON, reads the status and body, and disconnects in finally. Error
 * bodies are parsed the same way as normal ones, so callers must check the status code. I/O and
 * JSON failures are returned inside the response instead of being thrown.
 */
package com.jalrano.ordertrack.http.connection;

import com.google.gson.JsonObject;
import com.jalrano.ordertrack.http.JalranoHttpApiManager;
import com.jalrano.ordertrack.http.JalranoResponse;
import com.jalrano.ordertrack.util.Streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the API's requests over HttpURLConnection. A reply comes back as a JalranoResponse with
 * its status code and JSON body; a failed request, as one that holds the exception.
 */
public class HttpConnectionManager {

    private static final String HEADER_DEV_TOKEN = "Developer-Access-Token";

    /**
     * While this is null, requests go out without the developer-token header.
     */
    private String devToken;

    public void setDevToken(String devToken) {
        this.devToken = devToken;
    }

    public JalranoResponse sendAPIGetRequest(String path) {
        return send("GET", JalranoHttpApiManager.getServerUrl() + path, null);
    }

    public JalranoResponse sendAPIPostRequest(String path, JsonObject body) {
        return post(JalranoHttpApiManager.getServerUrl() + path, body);
    }

    /**
     * Takes an absolute URL, as the rate calls in the tests use.
     */
    public JalranoResponse post(String url, JsonObject body) {
        return send("POST", url, body);
    }

    private JalranoResponse send(String method, String url, JsonObject body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            if (devToken != null) {
                connection.setRequestProperty(HEADER_DEV_TOKEN, devToken);
            }
            if (body != null) {
                // Output is enabled only when there is a body, so a GET sends nothing after its
                // headers.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }

            // The request is sent and its reply awaited here.
            int statusCode = connection.getResponseCode();
            // Example: a 500 with no body gives a null error stream, the text becomes "", and the
            // response holds 500 with a null JSON body.
            InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = in != null ? Streams.convertStreamToString(in).trim() : "";
            // A body that is not a JSON object throws JSONException and ends up as an error
            // response.
            return new JalranoResponse(statusCode, text.isEmpty() ? null : new JSONObject(text));
        } catch (IOException | JSONException e) {
            return new JalranoResponse(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
