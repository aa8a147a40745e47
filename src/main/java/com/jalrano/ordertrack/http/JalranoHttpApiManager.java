/*
 * Builds REST requests for the order-tracking service from credentials held in this object and
 * turns the replies into JSONObjects, or into an Order for getOrderById. The setters should run
 * before any request, because most calls put the developer token, customer token and merchant id
 * into the query string or a JSON body; signIn also stores the token it receives. Each request
 * goes through the HttpConnectionManager, which yields a JalranoResponse or null. A 200 reply
 * yields data, any other reply goes through createErrorResponse, and null is returned when no
 * response arrives.
 */
package com.jalrano.ordertrack.http;

import android.text.TextUtils;
import android.util.Log;

import com.jalrano.ordertrack.http.connection.HttpConnectionManager;
import com.jalrano.ordertrack.models.Order;
import com.google.gson.JsonObject;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class JalranoHttpApiManager implements JalranoHttpApi {

    /**
     * JSONObject.NULL prints as the text null, which is what optString gives back for a JSON null
     * value, so signIn compares against this to detect a null token.
     */
    private static final String NULL_STRING = JSONObject.NULL.toString();

    private static final String TAG = "JalranoHttpApiManager";

    private static final String SERVER_ERROR_50X_MESSAGE = "server temporarily unavailable, please try again later.";

    private static final String API_PATH_SIGN_IN = "/api/customer/sign_in";
    private static final String API_PATH_ORDER = "/api/customer/task/";
    static final String API_REPORT_EXCEPTION = "/api/analytics/report_exception";

    static final String API_PATH_LOCATION = "/location/";
    static final String API_PATH_MASKED_NUMBER = "/phone_number";
    static final String API_PATH_SHARED_LOCATION = "/shared/";

    private static final String PARAM_KEY_NAME = "name";
    private static final String PARAM_KEY_PHONE = "phone";
    private static final String PARAM_KEY_CONFIRMATION_CODE = "confirmation_code";
    private static final String PARAM_KEY_ORIGINAL_PHONE = "original_phone";

    static final String PARAM_KEY_DEV_ACCESS_TOKEN = "developer_access_token";
    static final String PARAM_KEY_ACCESS_TOKEN = "access_token";
    static final String PARAM_KEY_MERCHANT_ID = "merchant_id";
    static final String PARAM_KEY_SHARE_UUID = "share_uuid";
    static final String PARAM_KEY_ORDER_UUID = "order_uuid";

    static final String API_PATH_GET_ORDER = "/watch/shared/";
    static final String API_WATCH_ORDER = "/shared/orders/";
    static final String PARAM_KEY_RATING_TOKEN = "token";
    static final String PARAM_KEY_RATING = "rating";


    /**
     * Default base URL; getServerUrl lets the jalrano.server.url system property replace it.
     */
    private static final String SERVER_URL_PRODUCTION = "https://realtime2-api.tracking.example";
    /**
     * Every request in this class is sent through this manager, and setDeveloperAccessToken also
     * hands it the developer token.
     */
    private HttpConnectionManager apiCommon;

    /**
     * Request methods read these credentials and the phone; StringBuilder appends an unset one to
     * a query string as the text null.
     */
    private String devAccessToken;
    private String customerAccessToken;
    private String merchantId;
    private String customerPhone;

    public JalranoHttpApiManager(final HttpConnectionManager apiCommon) {
        this.apiCommon = apiCommon;
    }

    public void setCustomerAccessToken(final String customerAccessToken) {
        this.customerAccessToken = customerAccessToken;
    }

    public void setDeveloperAccessToken(final String devAccessToken) {
        this.devAccessToken = devAccessToken;
        // The connection manager gets its own copy of the developer token, in addition to the
        // query strings and bodies built here.
        apiCommon.setDevToken(devAccessToken);
    }

    public void setMerchantId(final String merchantId) {
        this.merchantId = merchantId;
    }

    public void setCustomerPhone(final String customerPhone) {
        this.customerPhone = customerPhone;
    }

    /**
     * A 200 reply counts only if its body has status "ok". Otherwise it goes through
     * createErrorResponse with status 200: the body's message with rc 2, or error 200, rc 1.
     */
    @Override
    public JSONObject getSharedLocation(final String sharedId) throws IOException {
        final StringBuilder pathSB = new StringBuilder();

        pathSB.append("/api/shared/");
        pathSB.append(sharedId);
        pathSB.append("?developer_access_token=");
        pathSB.append(this.devAccessToken);
        pathSB.append("&access_token=");
        pathSB.append(this.customerAccessToken);
        pathSB.append("&merchant_id=");
        pathSB.append(this.merchantId);

        final JalranoResponse response = this.apiCommon.sendAPIGetRequest(pathSB.toString());
        if (response != null && response.success()) {
            final JSONObject responseJsonObject = response.getData();
            final String status = responseJsonObject.optString("status");
            // optString yields an empty string when status is absent, so a 200 reply with no
            // status is also turned into an error object.
            return status.equals("ok") ? responseJsonObject : createErrorResponse(response);
        }

        if (response != null) {
            final JSONObject jsonObject = createErrorResponse(response);
            if (jsonObject != null)
                return jsonObject;
        }
        return null;
    }

    @Override
    public JSONObject getSharedLocationCoordinates(final String sharedId) throws IOException {
        final StringBuilder pathSB = new StringBuilder();

        // Unlike getSharedLocation, the path has no /api prefix and ends in /location/ before the
        // query; for example, id abc gives
        // /shared/abc/location/?developer_access_token=...&access_token=...&merchant_id=...
        pathSB.append("/shared/").append(sharedId).append("/location/")
                .append("?developer_access_token=").append(this.devAccessToken)
                .append("&access_token=").append(this.customerAccessToken)
                .append("&merchant_id=").append(this.merchantId);

        final JalranoResponse response = this.apiCommon.sendAPIGetRequest(pathSB.toString());
        if (response != null && response.success()) {
            final JSONObject responseJsonObject = response.getData();
            final String status = responseJsonObject.optString("status");
            // Only status ok lets the body through; any other or missing status becomes an error
            // object, as in getSharedLocation.
            return status.equals("ok") ? responseJsonObject : createErrorResponse(response);
        }

        if (response != null) {
            final JSONObject jsonObject = createErrorResponse(response);
            if (jsonObject != null)
                return jsonObject;
        }
        return null;
    }

    @Override
    public JSONObject watchOrderWithAccessToken(final String orderUUID) throws IOException {
        // TextUtils.isEmpty treats null and the empty string alike, so without a customer token
        // nothing is sent and the ERROR_CODE_NO_VALID_ACCESS_TOKEN object comes back.
        if (TextUtils.isEmpty(this.customerAccessToken)) {
            return generateInvalidAccessTokenResponse();
        }
        final StringBuilder pathSB = new StringBuilder();

        // The order UUID goes both into the path and into the order_uuid parameter.
        pathSB.append(API_WATCH_ORDER).append(orderUUID)
                .append("?").append(PARAM_KEY_DEV_ACCESS_TOKEN).append("=").append(this.devAccessToken)
                .append("&").append(PARAM_KEY_ACCESS_TOKEN).append("=").append(this.customerAccessToken)
                .append("&").append(PARAM_KEY_MERCHANT_ID).append("=").append(this.merchantId)
                .append("&").append(PARAM_KEY_ORDER_UUID).append("=").append(orderUUID);

        final JalranoResponse response = this.apiCommon.sendAPIGetRequest(pathSB.toString());
        if (response != null && response.success()) {
            // Only the order_update member is returned; optJSONObject gives null when it is
            // missing or not an object, so even a 200 reply can yield null.
            return response.getData().optJSONObject("order_update");
        }
        if (response != null) {
            final JSONObject jsonObject = createErrorResponse(response);
            if (jsonObject != null)
                return jsonObject;
        }
        return null;
    }

    /**
     * Unlike createErrorResponse, the object built here has no success key.
     */
    private JSONObject generateInvalidAccessTokenResponse() {
        JSONObject responseObject = new JSONObject();
        try {
            responseObject.put("error", "no valid access token");
            responseObject.put("rc", ERROR_CODE_NO_VALID_ACCESS_TOKEN);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return responseObject;
    }

    @Override
    public JSONObject watchOrderWithShareUUID(final String orderUUID, final String shareUUID) throws IOException {
        final StringBuilder pathSB = new StringBuilder();

        // Same query as watchOrderWithAccessToken plus share_uuid, but without the early token
        // check, so an unset customer token is sent as the text null.
        pathSB.append(API_WATCH_ORDER).append(orderUUID)
                .append("?").append(PARAM_KEY_DEV_ACCESS_TOKEN).append("=").append(this.devAccessToken)
                .append("&").append(PARAM_KEY_ACCESS_TOKEN).append("=").append(this.customerAccessToken)
                .append("&").append(PARAM_KEY_MERCHANT_ID).append("=").append(this.merchantId)
                .append("&").append(PARAM_KEY_ORDER_UUID).append("=").append(orderUUID)
                .append("&").append(PARAM_KEY_SHARE_UUID).append("=").append(shareUUID);

        final JalranoResponse response = this.apiCommon.sendAPIGetRequest(pathSB.toString());
        if (response != null && response.success()) {
            return response.getData().optJSONObject("order_update");
        }
        if (response != null) {
            final JSONObject jsonObject = createErrorResponse(response);
            if (jsonObject != null)
                return jsonObject;
        }
        return null;
    }

    @Override
    public JSONObject getOrder(final String orderUUID, final String shareUUID) throws IOException {

        final StringBuilder pathSB = new StringBuilder();
        // Here the share UUID forms the path under /watch/shared/, and the order UUID travels only
        // as a query parameter.
        pathSB.append(API_PATH_GET_ORDER).append(shareUUID)
                .append("?").append(PARAM_KEY_DEV_ACCESS_TOKEN).append("=").append(this.devAccessToken)
                .append("&").append(PARAM_KEY_ACCESS_TOKEN).append("=").append(this.customerAccessToken)
                .append("&").append(PARAM_KEY_MERCHANT_ID).append("=").append(this.merchantId)
                .append("&").append(PARAM_KEY_ORDER_UUID).append("=").append(orderUUID);

        final JalranoResponse response = this.apiCommon.sendAPIGetRequest(pathSB.toString());
        if (response != null && response.success()) {
            return response.getData().optJSONObject("order_update");
        }
        if (response != null) {
            final JSONObject jsonObject = createErrorResponse(response);
            if (jsonObject != null)
                return jsonObject;
        }
        return null;
    }

    /**
     * Both outcomes are wrapped in an Order: the 200 body, or the object from createErrorResponse.
     * Callers therefore get an Order built from error fields on failure, and null only when no
     * response arrives.
     */
    public Order getOrderById(final long orderId) throws IOException {
        final StringBuilder pathSB = new StringBuilder();
        // This is the only read that adds the customer phone; for example, id 42 gives
        // /api/customer/task/42?merchant_id=...&access_token=...&phone=...&developer_access_token=...
        pathSB.append(API_PATH_ORDER).append(orderId)
                .append("?").append(PARAM_KEY_MERCHANT_ID).append("=").append(this.merchantId)
                .append("&").append(PARAM_KEY_ACCESS_TOKEN).append("=").append(this.customerAccessToken)
                .append("&").append(PARAM_KEY_PHONE).append("=").append(this.customerPhone)
                .append("&").append(PARAM_KEY_DEV_ACCESS_TOKEN).append("=").append(this.devAccessToken);

        final JalranoResponse response = this.apiCommon.sendAPIGetRequest(pathSB.toString());
        if (response != null && response.success()) {
            return new Order(response.getData());
        }

        if (response != null) {
            final JSONObject jsonObject = createErrorResponse(response);
            if (jsonObject != null)
                return new Order(jsonObject);
        }
        return null;
    }

    @Override
    public JSONObject rate(final String url, final String ratingToken, final int rating) throws IOException {
        // This is a POST to the URL the caller gives, so the credentials travel in the JSON body
        // rather than in a query string.
        final JsonObject properties = new JsonObject();
        addCredentials(properties);
        properties.addProperty(PARAM_KEY_RATING, rating);
        properties.addProperty(PARAM_KEY_RATING_TOKEN, ratingToken);

        final JalranoResponse response = this.apiCommon.post(url, properties);

        if (null != response && response.success()) {
            return response.getData();
        }
        if (null != response) {
            // A 404 gets its own rc, ERROR_CODE_EXPIRED. If building that object throws, control
            // falls through to the general createErrorResponse mapping.
            if (response.getStatusCode() == 404) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("success", false);
                    jsonObject.put("error", "order expired or doesn't exist");
                    jsonObject.put("rc", ERROR_CODE_EXPIRED);
                    return jsonObject;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return createErrorResponse(response);
        }
        return null;
    }

    /**
     * Declares no IOException. When there is no response, or no error object can be built, it logs
     * under TAG and returns null.
     */
    public JSONObject getMaskedNumber(final String orderUUID, final String merchantId) {

        final JsonObject properties = new JsonObject();
        addCredentials(properties);
        properties.addProperty(PARAM_KEY_ORIGINAL_PHONE, merchantId);

        final StringBuilder pathSB = new StringBuilder();
        // Uses the stored merchant id, not the parameter; for example, order u1 gives
        // /shared/u1/phone_number?developer_access_token=...&access_token=...&merchant_id=...
        pathSB.append(API_PATH_SHARED_LOCATION).append(orderUUID).append(API_PATH_MASKED_NUMBER)
                .append("?").append(PARAM_KEY_DEV_ACCESS_TOKEN).append("=").append(this.devAccessToken)
                .append("&").append(PARAM_KEY_ACCESS_TOKEN).append("=").append(this.customerAccessToken)
                .append("&").append(PARAM_KEY_MERCHANT_ID).append("=").append(this.merchantId);

        final JalranoResponse response = this.apiCommon.sendAPIGetRequest(pathSB.toString());
        if (response != null && response.success()) {
            return response.getData();
        } else if (response != null) {
            final JSONObject jsonObject = createErrorResponse(response);
            if (jsonObject != null)
                return jsonObject;
            Log.e(TAG, "getMaskedNumber - error failed to create error response");
        } else {
            Log.e(TAG, "getMaskedNumber - no response");
        }
        return null;
    }

    @Override
    public JSONObject signIn(final String phoneNumber, final String firstName, final String confirmationCode) throws IOException {
        // Phone and name are optional and are left out when null, while the confirmation code,
        // merchant id and developer token are always added.
        final JsonObject properties = new JsonObject();
        if (phoneNumber != null)
            properties.addProperty(PARAM_KEY_PHONE, phoneNumber);
        if (firstName != null)
            properties.addProperty(PARAM_KEY_NAME, firstName);
        properties.addProperty(PARAM_KEY_CONFIRMATION_CODE, confirmationCode);
        properties.addProperty(PARAM_KEY_MERCHANT_ID, merchantId);
        properties.addProperty(PARAM_KEY_DEV_ACCESS_TOKEN, this.devAccessToken);

        try {
            JSONObject resultObject = new JSONObject();
            JalranoResponse response = this.apiCommon.sendAPIPostRequest(API_PATH_SIGN_IN, properties);
            if (response != null && response.success()) {
                JSONObject responseObject = response.getData();
                String status = responseObject.optString("status");
                if (status.equals("ok")) {
                    String accessToken = responseObject.optString("access_token");
                    // A JSON null token reads back as the text null and is rejected. Any other
                    // value is stored as customerAccessToken, so every later call sends it.
                    if (accessToken.equals(NULL_STRING)) {
                        resultObject.put("error", "access token is null");
                        resultObject.put("success", false);
                        return resultObject;
                    } else {
                        customerAccessToken = accessToken;
                        resultObject.put(PARAM_KEY_ACCESS_TOKEN, accessToken);
                    }
                    JSONObject customer = responseObject.optJSONObject("customer");
                    if (customer != null) {
                        // optLong gives 0 when the customer object has no id.
                        resultObject.put("id", customer.optLong("id"));
                    }
                } else {
                    // A 200 reply without status ok yields only an error key, with no success or
                    // rc.
                    resultObject.put("error", responseObject.optString("message"));
                }
            } else if (response != null) {
                resultObject = createErrorResponse(response);
            }
            // When no response arrives, resultObject stays empty, so the caller gets an empty
            // object rather than null.
            return resultObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when a put throws JSONException.
        return null;
    }

    public boolean hasMerchantId() {
        return !TextUtils.isEmpty(this.merchantId);
    }

    public boolean hasPhone() {
        return !TextUtils.isEmpty(this.customerPhone);
    }

    /**
     * Writes the three shared credentials into a Gson body; rate, reportException and
     * getMaskedNumber call it.
     */
    private void addCredentials(final JsonObject properties) {
        properties.addProperty(PARAM_KEY_DEV_ACCESS_TOKEN, this.devAccessToken);
        properties.addProperty(PARAM_KEY_ACCESS_TOKEN, customerAccessToken);
        properties.addProperty(PARAM_KEY_MERCHANT_ID, this.merchantId);
    }

    /**
     * Maps a failed response to {success:false, error, rc}. rc 2 is an exception, a body with a
     * message (which becomes the error) or an unknown error, 3 is status 500 or above, 4 is 429,
     * and 1 is any other status, with that number as the error. The exception is tested first
     * because such responses carry status -1.
     */
    private JSONObject createErrorResponse(JalranoResponse response) {
        // The defaults are written first, so each branch below only overrides the keys it changes;
        // the exception branch replaces only the error text.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("success", false);
            jsonObject.put("error", "unknown error occurred");
            jsonObject.put("rc", ERROR_CODE_UNKNOWN);

            if (response.getException() != null) {
                jsonObject.put("error", response.getException().getMessage());
            } else if (response.getStatusCode() >= 500) {
                jsonObject.put("error", SERVER_ERROR_50X_MESSAGE);
                jsonObject.put("rc", ERROR_CODE_API_ERROR);
            } else if (response.getStatusCode() == 429) {
                jsonObject.put("error", "too many requests");
                jsonObject.put("rc", ERROR_CODE_TOO_MANY_REQUESTS);
            } else if (response.getData() != null && response.getData().has("message")) {
                jsonObject.put("error", response.getData().optString("message"));
                jsonObject.put("rc", ERROR_CODE_UNKNOWN);
            } else {
                jsonObject.put("error", response.getStatusCode());
                jsonObject.put("rc", ERROR_CODE_GENERAL_HTTP_ERROR);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Posts the error text together with the credentials. It returns true only for a 200 reply, so
     * a missing response counts as false.
     */
    public boolean reportException(final String errorIn) {

        JsonObject properties = new JsonObject();
        properties.addProperty("error", errorIn);
        addCredentials(properties);

        JalranoResponse response = this.apiCommon.sendAPIPostRequest(
                API_REPORT_EXCEPTION, properties);

        return response != null && response.success();
    }

    public static String getServerUrl() {
        // The system property is read on every call, so changing jalrano.server.url takes effect
        // at the next lookup.
        return System.getProperty("jalrano.server.url", SERVER_URL_PRODUCTION);
    }
}
