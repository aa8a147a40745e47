/*
 * Runs a sticky background timer that periodically asks a registered ResultReceiver about the
 * connection, and decides whether to ask it to fetch messages when the client reports back. A
 * REGISTER_RECEIVER command stores the receiver, sets the interval and starts the Timer. Each tick
 * posts IS_CONNECTED through PollHandler, which forwards it to the receiver on the handler's
 * thread. An IS_CONNECTED command carries the connection flag and last event time into
 * handleUpdateTask, which may post CHECK_FOR_MESSAGES. loadingMonitor guards receiver registration
 * and each send, and the static mLastMessageFromServer records when a check was last requested.
 */
package com.jalrano.ordertrack.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class ServerUpdateService extends Service {

    /**
     * Intent extra keys read by onStartCommand; COMMAND defaults to 0, which matches no case, so
     * such an intent only keeps the service sticky.
     */
    public static final String COMMAND="command";
    public static final String RECEIVER="receiver";
    public static final String IS_CONNECTED_PARAM = "isConnected";
    public static final String LAST_EVENT_TIME_PARAM = "lastEventTime";

    private static final String TAG = "ServerUpdateService";

    /**
     * Command codes carried in the COMMAND extra; IS_CONNECTED is also the result code sent to the
     * receiver on each tick.
     */
    public static final int REGISTER_RECEIVER = 1;
    public static final int IS_CONNECTED = 2;

    /**
     * Result code that asks the receiver to check messages; it shares the value 1 with
     * REGISTER_RECEIVER, but one travels as an intent extra and the other as a ResultReceiver
     * code.
     */
    public static final int CHECK_FOR_MESSAGES = 1;

    // A polling check every 4 minutes
    public static long MAX_TIME_TASK_POLLING_MILLIS = 240;
    /**
     * Fallback interval in seconds when the register intent has no interval extra; times 1000 it
     * gives 240000 ms.
     */
    private static final long DEFAULT_POLLING_SECONDS = 240;
    /**
     * Serves as the intent extra name, whose value is in seconds, and as the preference key, whose
     * stored value is already in milliseconds.
     */
    public static final String KEY_MAX_TIME_TASK_POLLING_MILLIS = "MAX_TIME_TASK_POLLING_MILLIS";

    /**
     * Replaced by each startPollingTimer call and cancelled in onDestroy, so this instance runs at
     * most one polling timer.
     */
    private Timer mTimer;
    private ResultReceiver mResultReceiver;

    /**
     * Serializes receiver registration against timer ticks and the handler's sends to the
     * receiver.
     */
    private final Object loadingMonitor = new Object();
    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the service.
     */
    private final Handler handler = new PollHandler(this);

    /**
     * Set by each IS_CONNECTED command and read by shouldCheckForUpdates.
     */
    private boolean isConnected;
    private long lastEventTime;
    /**
     * Static, so it outlives a single service instance within the process; onCreate and
     * handleUpdateTask both reset it to the current time.
     */
    public static long mLastMessageFromServer;



    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so clients reach the service only through start intents
        // and the ResultReceiver.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");
        // Starting the clock now means a connected client is not asked to check messages until a
        // full interval has passed.
        mLastMessageFromServer = System.currentTimeMillis();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "stop polling");
        super.onDestroy();
        // Cancelling stops the timer thread, so no tick posts to the handler after destruction.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
	public int onStartCommand (final Intent intent, int flags, int startId){

        if (intent != null){
            int command= intent.getIntExtra(COMMAND,0);
            switch (command)
            {
                case IS_CONNECTED:
                    // Missing extras default to disconnected and time 0, and a disconnected report
                    // always leads to a message check.
                    isConnected = intent.getBooleanExtra(IS_CONNECTED_PARAM, false);
                    lastEventTime = intent.getLongExtra(LAST_EVENT_TIME_PARAM, 0);

                    handleUpdateTask();
                    break;

                case REGISTER_RECEIVER:
                    // Only the first registration takes effect; while a receiver is held, later
                    // REGISTER_RECEIVER intents leave the receiver, interval and timer unchanged.
                    synchronized (loadingMonitor) {
                        if (mResultReceiver == null){
                            // Example: an interval extra of 60 becomes 60000 ms, is saved to
                            // preferences, and starts a timer whose first tick also comes after
                            // 60000 ms.
                            mResultReceiver = intent.getParcelableExtra(RECEIVER);
                            // The timeout is in seconds, we'll change to millis
                            MAX_TIME_TASK_POLLING_MILLIS = intent.getLongExtra(KEY_MAX_TIME_TASK_POLLING_MILLIS, DEFAULT_POLLING_SECONDS) * 1000;

                            // Keep the value for later
                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                    .edit().putLong(KEY_MAX_TIME_TASK_POLLING_MILLIS, MAX_TIME_TASK_POLLING_MILLIS).apply();

                            // Start the timer
                            startPollingTimer(MAX_TIME_TASK_POLLING_MILLIS, MAX_TIME_TASK_POLLING_MILLIS);
                        }
                    }
                    break;
            }
        }
        else
        {
            // The system redelivers a null intent when it restarts this sticky service, so the
            // saved interval is restored, falling back to the current static value if none was
            // stored; the new instance holds no receiver, so ticks are dropped until one
            // registers.
            Context c = getApplicationContext();
            if (c!=null)
            {
                MAX_TIME_TASK_POLLING_MILLIS = PreferenceManager.getDefaultSharedPreferences(c).getLong(KEY_MAX_TIME_TASK_POLLING_MILLIS, MAX_TIME_TASK_POLLING_MILLIS);
            }
            startPollingTimer(MAX_TIME_TASK_POLLING_MILLIS, MAX_TIME_TASK_POLLING_MILLIS);
        }

        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    /**
     * Cancelling the earlier timer first keeps ticks from doubling when this is called again; the
     * first tick runs after delay, then every rate ms on the Timer's own thread.
     */
    private void startPollingTimer(long delay, long rate){
        if (mTimer != null){
            mTimer.cancel();
            Log.v(TAG, "canceled old timer");
        }

        mTimer = new Timer();
        Log.d(TAG, "polling at " + rate + " ms");
        mTimer.scheduleAtFixedRate(new CheckForOpenTasksTimerTask(rate), delay, rate);
    }

    private class CheckForOpenTasksTimerTask extends TimerTask{
        protected final long pollingInterval;

        public CheckForOpenTasksTimerTask(long pollingInterval)
        {
            this.pollingInterval = pollingInterval;
        }

        @Override
        public void run()
        {
            // Runs on the Timer thread; the message hop moves the receiver send onto the handler's
            // thread.
            synchronized(loadingMonitor){
                Log.d(TAG, "check for open tasks");
                handler.sendEmptyMessage(IS_CONNECTED);
            }
        }
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep a destroyed service
     * reachable; once it is collected, messages are ignored.
     */
    static final class PollHandler extends Handler {

        private final WeakReference<ServerUpdateService> serviceReference;

        public PollHandler(ServerUpdateService service) {
            serviceReference = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg)
        {
            final ServerUpdateService service = serviceReference.get();

            if (service == null) {
                Log.i(TAG, "reference cleared");
                return;
            }

            // Both cases forward the same code with no payload, and send nothing while no receiver
            // is registered.
            switch(msg.what)
            {
                case IS_CONNECTED:
                    if (service.mResultReceiver != null)
                    {
                        synchronized (service.loadingMonitor) {
                            service.mResultReceiver.send(IS_CONNECTED, null);
                        }
                    }
                    break;
                case CHECK_FOR_MESSAGES:
                    if (service.mResultReceiver != null){
                        synchronized (service.loadingMonitor){
                            service.mResultReceiver.send(CHECK_FOR_MESSAGES, null);
                        }
                    }
                    break;
            }
        }
    }

    private void handleUpdateTask(){
        // Milliseconds since the last requested check, or since onCreate if none was requested.
        long diff = System.currentTimeMillis() - mLastMessageFromServer;
        if (mResultReceiver != null && shouldCheckForUpdates(diff, MAX_TIME_TASK_POLLING_MILLIS)) {
            // Resetting before posting means the next check needs another full interval unless the
            // connection is reported down.
            mLastMessageFromServer = System.currentTimeMillis();
            Log.d(TAG, "Sending request to check for messages, last time was " +
                    "[" + mLastMessageFromServer + "] and the diff is [" + diff +
                    "] up to [" + MAX_TIME_TASK_POLLING_MILLIS + "]");
            handler.sendEmptyMessage(CHECK_FOR_MESSAGES);
        }
    }

    /**
     * If the connection was lost, or it is time to check updates,
     * it returns true.
     * @param diff How much time passed since the last check.
     * @param maxPollTimeMillis The polling interval in millis.
     * @return True if updates should be checked
     */
    private boolean shouldCheckForUpdates(long diff, long maxPollTimeMillis){
        // If the connection is not alive, always check
        if (!isConnected){
            // Example with a 240000 ms interval: disconnected returns true here; connected with
            // the last event 100000 ms ago returns false; last event 300000 ms ago returns true
            // only when diff exceeds 240000.
            return true;
        }
        //if, for some reason, an update came our way on a later time,
        // keep the connection alive
        if (System.currentTimeMillis() - lastEventTime < maxPollTimeMillis) return false;

        //on the other hand - if the last event came too long ago -
        // request an update
        return diff > maxPollTimeMillis;
    }
}
