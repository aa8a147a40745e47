/*
 * Creates and tracks the background HTTP tasks for exception reports, masked numbers, order
 * watching, shared locations and ratings. Each getter keeps at most one task of its kind: it
 * cancels the previous instance and returns a new one bound to the shared HTTP manager and a
 * listener. The caller must then execute that task with the arguments it expects. Each task calls
 * the manager in doInBackground off the main thread. It then reports to its listener in
 * onPostExecute, or in onCancelled for the two tasks that handle cancellation.
 */
package com.jalrano.ordertrack.http;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.jalrano.ordertrack.JalranoClient;
import com.jalrano.ordertrack.models.SharedLocation;

import java.io.IOException;

import org.json.JSONObject;

public class AsyncTasks {

    private static final String TAG = AsyncTasks.class.getSimpleName();

    private JalranoHttpApiManager http;
    /**
     * These two listeners are fixed at construction and shared by every watch-order and
     * shared-location task this object creates.
     */
    private WatchOrderAndGetSharedLocationListener watchOrderAndGetSharedLocationListener;
    private GetSharedLocationListener getSharedLocationListener;

    /**
     * The last task returned of each kind, kept only so the next request of that kind can cancel
     * it.
     */
    private ReportExceptionTask reportExceptionTask;
    private GetMaskedNumberTask maskedNumberTask;
    private WatchOrderAndGetSharedLocationTask watchOrderAndGetSharedLocationTask;
    private GetSharedLocationTask getSharedLocationTask;
    private RateTask rateTask;

    public AsyncTasks(final JalranoHttpApiManager http,
               GetSharedLocationListener getSharedLocationListener,
               WatchOrderAndGetSharedLocationListener watchOrderAndGetSharedLocationListener) {
        this.http = http;
        this.watchOrderAndGetSharedLocationListener =  watchOrderAndGetSharedLocationListener;
        this.getSharedLocationListener = getSharedLocationListener;
    }

    public ReportExceptionTask createAndGetReportExceptionTask() {

        if (reportExceptionTask != null) {
            // cancel(true) may interrupt a running request; a cancelled task gets onCancelled
            // instead of onPostExecute, so its result is never delivered.
            reportExceptionTask.cancel(true);
            reportExceptionTask = null;
        }

        reportExceptionTask = new ReportExceptionTask(http);
        return reportExceptionTask;
    }

    public GetMaskedNumberTask getMaskedNumberTask(JalranoClient.GetMaskedNumberListener listener) {

        if (maskedNumberTask != null) {
            maskedNumberTask.cancel(true);
            maskedNumberTask = null;
        }

        maskedNumberTask = new GetMaskedNumberTask(http, listener);
        return maskedNumberTask;
    }

    public WatchOrderAndGetSharedLocationTask getWatchOrderAndGetSharedLocationTask() {
        if (watchOrderAndGetSharedLocationTask != null) {
            // The replacement uses the same listener, so cancelling here reports a failure through
            // onCancelled to the listener that the new task will also report to; a superseded
            // request can thus show up as a failure.
            watchOrderAndGetSharedLocationTask.cancel(true);
            watchOrderAndGetSharedLocationTask = null;
        }

        watchOrderAndGetSharedLocationTask = new WatchOrderAndGetSharedLocationTask(http, watchOrderAndGetSharedLocationListener);
        return watchOrderAndGetSharedLocationTask;
    }

    public GetSharedLocationTask getGetSharedLocationTask() {
        if (getSharedLocationTask!= null) {
            // The old task's onCancelled calls onGetSharedLocationCancelled on the same shared
            // listener the new task uses.
            getSharedLocationTask.cancel(true);
            getSharedLocationTask = null;
        }

        getSharedLocationTask = new GetSharedLocationTask(http, getSharedLocationListener);
        return getSharedLocationTask;
    }

    public RateTask createAndGetRateTask(JalranoClient.OrderRateListener orderRateListener) {
        if (rateTask != null) {
            rateTask.cancel(true);
            rateTask = null;
        }

        rateTask = new RateTask(http, orderRateListener);
        return rateTask;
    }

    /**
     * Drops four task references without cancelling them, so tasks already running still finish
     * and call their listeners; reportExceptionTask is left as it is.
     */
    public void init(){
        getSharedLocationTask = null;
        watchOrderAndGetSharedLocationTask = null;
        rateTask =null;
        maskedNumberTask = null;
    }

    public static class ReportExceptionTask extends AsyncTask<String, Void, Boolean> {

        private JalranoHttpApiManager http;

        ReportExceptionTask(JalranoHttpApiManager http) {
            this.http = http;
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            // Needs exactly one argument, the report text; any other count reports failure without
            // a request.
            if (strings == null || strings.length != 1) {
                return false;
            }

            String report = strings[0];
           return http.reportException(report);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            // onPostExecute runs on the main thread and only logs the outcome.
            if (success) {
                Log.i(TAG, "crash was reported.");
            } else {
                Log.e(TAG, "crash was not reported.");
            }
        }
    }

    public static class GetMaskedNumberTask extends AsyncTask<String, Void, JSONObject> {

        private JalranoHttpApiManager http;
        private JalranoClient.GetMaskedNumberListener listener;

        GetMaskedNumberTask(JalranoHttpApiManager http, JalranoClient.GetMaskedNumberListener listener) {
            this.http = http;
            this.listener = listener;
        }

        @Override
        public JSONObject doInBackground(String... strings) {

            // Arguments are the order UUID and then the merchant id; any other count yields null,
            // which the listener receives as a failure.
            if (strings == null || strings.length != 2) {
                Log.e(TAG, "getMaskedNumber - invalid params length");
                return null;
            }

            String orderUUID = strings[0];
            String merchantId = strings[1];

            return this.http.getMaskedNumber(orderUUID, merchantId);
        }

        @Override
        public void onPostExecute(JSONObject res) {

            if (listener != null) {

                // A reply with "phone_number" is a success; any other reply is passed on whole as
                // a failure, and no reply is passed on as null.
                if (res != null) {
                    if (res.has("phone_number")) {
                        listener.onMaskedNumberRetrieved(res.optString("phone_number"));
                    } else {
                        listener.onMaskedNumberFailed(res);
                    }
                } else {
                    listener.onMaskedNumberFailed(null);
                }

            } else {
                Log.e(TAG, "getMaskedNumber - no listener");
            }
        }
    }

    public static class WatchOrderAndGetSharedLocationTask extends AsyncTask<String, Void, JSONObject> {

        final String TAG = WatchOrderAndGetSharedLocationTask.class.getName();

        private JalranoHttpApiManager http;
        private WatchOrderAndGetSharedLocationListener listener;

        WatchOrderAndGetSharedLocationTask(JalranoHttpApiManager http, WatchOrderAndGetSharedLocationListener listener) {
            this.http = http;
            this.listener = listener;
        }

        @Override
        protected JSONObject doInBackground(String... strings) {

            // The first argument, the order UUID, is required; the second, the share UUID, is
            // optional.
            if (strings == null || strings.length <= 0) {
                return null;
            }

            String orderUuid = strings[0];
            if (null == orderUuid) {
                Log.e(TAG, "order_uuid must not be null");
                return null;
            }
            String shareUuid = null;
            if (strings.length > 1) {
                shareUuid = strings[1];
            }

            try {
                // The share UUID picks the request: for ("o1") or ("o1", "") TextUtils.isEmpty is
                // true and the access-token request is made, while ("o1", "s1") makes the
                // share-UUID request.
                return TextUtils.isEmpty(shareUuid) ? http.watchOrderWithAccessToken(orderUuid) :
                        http.watchOrderWithShareUUID(orderUuid, shareUuid);
            } catch (IOException e) {
                // The IOException is only printed; null then reaches onPostExecute and becomes a
                // failure.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject res) {

            if (listener != null) {
                if (res != null) {
                    // Success needs a "shared_location" object in the reply; any other reply, or
                    // none, is a failure with no detail.
                    JSONObject jObjSharedLocation = res.optJSONObject("shared_location");
                    if (jObjSharedLocation != null) {
                        SharedLocation mSharedLocation = new SharedLocation(jObjSharedLocation);
                        listener.watchOrderAndGetSharedLocationSuccess(mSharedLocation);
                    } else {
                        listener.watchOrderAndGetSharedLocationFailed();
                    }
                } else {
                    listener.watchOrderAndGetSharedLocationFailed();
                }
            }
        }

        /**
         * Cancelling, including being replaced by a newer task from the getter, is reported as a
         * plain failure.
         */
        @Override
        protected void onCancelled() {

            if (listener != null) {
                listener.watchOrderAndGetSharedLocationFailed();
            }
        }
    }

    public static class GetSharedLocationTask extends AsyncTask<String, Void, SharedLocation> {

        private GetSharedLocationListener listener;
        private JalranoHttpApiManager http;

        GetSharedLocationTask(JalranoHttpApiManager http, GetSharedLocationListener listener) {
            this.http = http;

            this.listener = listener;
        }

        @Override
        protected SharedLocation doInBackground(String... strings) {
            // Without a manager, after an IOException, or on a null reply, the result is null.
            if (http == null) return null;

            try {
                // Only the first argument is used, as the share UUID.
                JSONObject jObjSharedLocation = http.getSharedLocation(strings[0]);
                if (jObjSharedLocation != null) {
                    return new SharedLocation(jObjSharedLocation);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(SharedLocation sharedLocation) {
            // A null SharedLocation is passed on as it is, so the listener tells failure by the
            // null.
            if (null != listener) {
                listener.onGetSharedLocationFinished(sharedLocation);
            }
        }

        @Override
        protected void onCancelled() {

            // Cancellation has its own callback, separate from a finished task with a null result.
            if (listener != null) {
                listener.onGetSharedLocationCancelled();
            }
        }
    }

    public static class RateTask extends AsyncTask<String, Void, JSONObject> {

        private JalranoHttpApiManager http;
        private JalranoClient.OrderRateListener orderRateListener;

        RateTask(JalranoHttpApiManager http, JalranoClient.OrderRateListener orderRateListener) {
            this.http = http;
            this.orderRateListener = orderRateListener;
        }

        @Override
        protected JSONObject doInBackground(String... strings) {

            // Needs three arguments in this order: url, rating token, rating as a decimal string.
            // For example "5" becomes 5.
            if (strings == null || strings.length != 3) {
                return null;
            }

            String url = strings[0];
            String ratingToken = strings[1];
            String rating = strings[2];

            try {
                // The manager receives the rating parsed to an int.
                return http.rate(url, ratingToken, Integer.valueOf(rating));
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject res) {

            if (orderRateListener != null) {
                // An error object (it has "error") is a failure, passed on; no response passes
                // null.
                if (res != null && !res.has("error")) {
                    orderRateListener.onRateSuccess(res);
                } else {
                    orderRateListener.onRateFailed(res);
                }
            }
        }
    }

    /**
     * Receives the outcome of GetSharedLocationTask: either finished, with a location or null, or
     * cancelled.
     */
    public interface GetSharedLocationListener {
        void onGetSharedLocationFinished(SharedLocation sharedLocation);

        void onGetSharedLocationCancelled();
    }

    /**
     * Receives the outcome of WatchOrderAndGetSharedLocationTask; a failure carries no reason and
     * also covers cancellation.
     */
    public interface WatchOrderAndGetSharedLocationListener {

        void watchOrderAndGetSharedLocationSuccess(SharedLocation sharedLocation);

        void watchOrderAndGetSharedLocationFailed();
    }
}
