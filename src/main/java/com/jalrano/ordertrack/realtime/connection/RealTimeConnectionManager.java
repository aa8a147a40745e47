/*
 * Manages one Socket.IO client connection to a realtime server over HTTPS. It turns socket and
 * manager events into calls on the IOCallback methods it implements, and passes results on to the
 * API, ack and connectivity callbacks. The constructor rewrites the URL to https with an explicit
 * port and loads an SSL context. connect then builds a websocket-only socket whose listeners route
 * connect, disconnect, error, transport and named server events back into this object. Cookies
 * from response headers are replayed on request headers, and failures schedule delayed one-shot
 * reconnects bounded by retry counters, with state changes guarded by one lock object.
 */
package com.jalrano.ordertrack.realtime.connection;

import android.content.Context;
import android.util.Log;

import com.jalrano.ordertrack.realtime.api.RealTimeEventHandler;
import com.jalrano.ordertrack.realtime.callbacks.ConnectivityCallback;
import com.jalrano.ordertrack.realtime.callbacks.IOCallback;
import com.jalrano.ordertrack.realtime.callbacks.RealTimeAckCallback;
import com.jalrano.ordertrack.realtime.callbacks.RealTimeApiCallback;
import com.jalrano.ordertrack.util.SSLManager;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.EngineIOException;
import io.socket.engineio.client.Transport;

import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

/**
 * Holds the socket, flags and timer that its methods change under mWebsocketSyncObject; the flags
 * isConnecting, disconnectRequested, reconnectOnDisconnection and urlChanged together decide
 * whether connect or reconnect may go ahead.
 */
public class RealTimeConnectionManager implements RealTimeConnection, IOCallback {

    private static final String TAG = "SocketConnectionManager";

    /**
     * Milliseconds passed as the socket.io connect timeout in connect.
     */
    private static final int CONNECTION_TIMEOUT = 20000;
    /**
     * onError and onReconnectFailed compare retriesAttempt before incrementing it, so failures one
     * to five each schedule a retry and the sixth in a row only logs; onConnect resets the count.
     */
    private static final int MAX_RETRIES_ALLOWED = 5;
    /**
     * handleCloseError reconnects on the first five close errors, reports an error and disconnects
     * on the sixth, and only logs after that.
     */
    private static final int MAX_RECONNECT_ATTEMPTS_ON_CLOSE_ERROR = 5;
    //the time between consecutive reconnection attempts
    private static final long DELAY_BETWEEN_RETRIES_MILLIS = 10 * 1000; // 10 seconds

    /**
     * Suffix the constructor forces onto the URL, replacing any trailing port already there.
     */
    private static final String SSL_PORT_POSTFIX = ":443";

    //port numbers
    private static final String PORT_POLLING_SECURED = "8443";
    /**
     * Appended by onTransport when the URL has no port: 443 for the websocket transport, 8443
     * (above) for polling.
     */
    private static final String PORT_WEBSOCKET_SECURED = "443";

    /**
     * Lock for the socket reference, flags and reconnect timer; reconnect and the callbacks call
     * connect, disconnect and clearSocketConnection while holding it, which works because Java
     * monitors are reentrant.
     */
    private final Object mWebsocketSyncObject = new Object();

    /**
     * Null when no connection exists; set to null by onError and clearSocketConnection, replaced
     * by each connect.
     */
    private Socket mSocketConnection;
    /**
     * Last transport reported through the manager's transport event; getTransport exposes it only
     * while connected.
     */
    private Transport transport;

    private ConnectivityCallback connectivityCallback;
    private RealTimeApiCallback apiCallback;
    private RealTimeAckCallback ackCallback;

    private Context context;
    private SSLContext sslContext;
    /**
     * Read by connect for each new socket; rewritten by the constructor and by onTransport.
     */
    private String current_url;
    /**
     * True from connect until onConnect, onError or clearSocketConnection; onReconnect also sets
     * it. While true, connect and reconnect return without acting.
     */
    private boolean isConnecting;
    /**
     * Set by onTransport when it appended a port; cleared by connect, and onConnect reconnects
     * when it is set so the new URL is used.
     */
    private boolean urlChanged;
    /**
     * Set by reconnect(true) before disconnecting so that onDisconnect opens a new connection
     * instead of staying down.
     */
    private boolean reconnectOnDisconnection;
    /**
     * Marks a disconnect the client asked for; onDisconnect clears the socket when it is set, and
     * onConnect disconnects again if it is still set.
     */
    private boolean disconnectRequested;
    private int retriesAttempt = 0; //number of retries attempts
    /**
     * Nothing in this class resets it, so its limit applies over the manager's whole lifetime.
     */
    private int closeErrorCounter;
    /**
     * set-cookie values from the last response that had them, sent back as the Cookie request
     * header; null until then and after clearSocketConnection.
     */
    private List<String> cookies;

    /**
     * A new Timer is created for every scheduled reconnect because a cancelled Timer cannot
     * schedule again.
     */
    private Timer timer;
    private TimerTask reconnectTask;

    /**
     * Does not connect; the caller must call connect. The URL comes from the jalrano.realtime.url
     * system property, with a fallback default.
     */
    public RealTimeConnectionManager(final Context context, ConnectivityCallback connectivityCallback,
                                     RealTimeApiCallback callback, final RealTimeAckCallback ackCallback) {
        this.connectivityCallback = connectivityCallback;
        apiCallback = callback;
        this.ackCallback = ackCallback;
        this.context = context;
        current_url = System.getProperty("jalrano.realtime.url", "https://realtime-api.example");
        // generateSecuredSetup also rewrites current_url, so it must run after the URL is read;
        // sslContext is null if loading failed.
        sslContext = generateSecuredSetup();
    }

    @Override
    public void connect() {
        // Unlocked fast path; the check is repeated under the lock because another thread may
        // start connecting in between.
        if (isConnecting) {
            Log.d(TAG, "is connecting");
            return;
        }

        synchronized (mWebsocketSyncObject) {
            if (isConnecting) {
                Log.d(TAG, "is connecting");
                return;
            }

            if (isConnected()) {
                Log.i(TAG, "connect - already connected");
                return;
            }

            // With no URL there is nothing to connect to; isConnecting stays false so a later
            // connect can try again.
            if (current_url == null) {
                isConnecting = false;
                return;
            }

            // Sets the process-wide default used by socket.io connections; skipped when the
            // context failed to load.
            if (sslContext != null) {
                IO.setDefaultSSLContext(sslContext);
            }

            // Example: for the normalized default URL the port is 443; a URL without a numeric
            // port yields -1. socket.io's own reconnection retries every 10 seconds.
            IO.Options options = new IO.Options();
            options.transports = new String[]{"websocket"};
            options.port = getIntPort();
            options.reconnection = true;
            options.reconnectionDelay = DELAY_BETWEEN_RETRIES_MILLIS;
            options.timeout = CONNECTION_TIMEOUT;

            // urlChanged is cleared because this socket is built from the current URL; onTransport
            // may set it again.
            isConnecting = true;
            urlChanged = false;
            initAndConnectSocket(options);
        }
    }

    /**
     * All listeners are registered before connect is called so that no early event is missed. An
     * invalid URL only prints the stack trace.
     */
    private void initAndConnectSocket(IO.Options options) {
        try {
            Log.d(TAG, "connecting socket.io to " + current_url);
            mSocketConnection = IO.socket(current_url, options);
            initConnectionListeners(this);
            mSocketConnection.connect();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wires socket, manager and transport events to the IOCallback methods of the given callback
     * (this manager, at its only call), plus one listener per name in RealTimeEventHandler.EVENTS.
     */
    private void initConnectionListeners(final IOCallback callback) {

        mSocketConnection
                .on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                    @Override
                    public void call(Object... objects) {
                        callback.onConnect();
                    }
                })
                .on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                    @Override
                    public void call(Object... objects) {
                        Log.d(TAG, "Got disconnect");

                        callback.onDisconnect();
                    }
                })
                .on(Socket.EVENT_MESSAGE, new Emitter.Listener() {
                    @Override
                    public void call(Object... objects) {
                        Log.v(TAG, "Got message from server");
                    }
                })
                .on(Socket.EVENT_RECONNECT, new Emitter.Listener() {
                    @Override
                    public void call(Object... objects) {
                        Log.d(TAG, "Got reconnect");
                        onReconnect();
                    }
                })
                .on(Socket.EVENT_RECONNECT_FAILED, new Emitter.Listener() {
                    @Override
                    public void call(Object... objects) {
                        Log.e(TAG, "Got reconnect failed");
                        // The first event argument is taken as the failure cause and cast to
                        // Exception.
                        callback.onReconnectFailed(objects != null ? (Exception) objects[0] : null);
                    }
                })
                .on(Socket.EVENT_CONNECT_TIMEOUT, new Emitter.Listener() {
                    @Override
                    public void call(Object... objects) {
                        Log.v(TAG, "Got connect timeout");
                        // A connect timeout only reaches onConnectionError, which logs it.
                        onConnectionError();
                    }
                })
                .on(Socket.EVENT_PONG, new Emitter.Listener() {
                    @Override
                    public void call(Object... objects) {
                        Log.v(TAG, "Got pong");
                        callback.onKeepAlive();
                    }
                })
                .on(Socket.EVENT_ERROR, new Emitter.Listener() {
                    @Override
                    public void call(Object... objects) {
                        // Only an engine.io error whose message is exactly "Close error" is
                        // handled; other socket errors are ignored here.
                        if (objects != null && objects[0] != null &&
                                objects[0] instanceof EngineIOException) {
                            String message = ((EngineIOException) objects[0]).getMessage();
                            if (message != null && message.equals("Close error")) {
                                handleCloseError();
                            }
                        }
                    }
                });

        // The manager emits "transport" for each transport it creates, so the header hooks are
        // attached again to every new transport.
        mSocketConnection.io().on("transport", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                transport = (Transport) objects[0];
                callback.onTransport(transport);
                transport.on("requestHeaders", new Emitter.Listener() {
                    @Override
                    public void call(Object... headers) {
                        setHeaders(headers);
                    }
                }).on("responseHeaders", new Emitter.Listener() {
                    @Override
                    public void call(Object... headers) {
                        parseHeaders(headers);
                    }
                });
            }
        }).on("connect_error", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                Log.v(TAG, "Got connection error");
                // Counts as a connection error only when the message mentions the active
                // transport: "websocket" for websocket, "xhr" for polling.
                if (objects != null && objects[0] != null && objects[0] instanceof Exception) {
                    String message = ((Exception) objects[0]).getMessage();
                    if (("websocket".equals(transport.name) &&
                            message.contains("websocket")) ||
                            ("polling".equals(transport.name) &&
                                    message.contains("xhr"))) {
                        onConnectionError();
                    }
                }
            }
        });

        // One listener per known event. Each forwards to apiCallback with its own JalranoAck.
        for (String event : RealTimeEventHandler.EVENTS) {
            mSocketConnection.on(event, new CustomEventsListener(event));
        }
    }

    /**
     * The header map arrives as the first argument and is edited in place; put replaces any
     * existing Cookie entry. Without stored cookies nothing changes.
     */
    private void setHeaders(Object... headers) {
        if (headers != null && headers.length > 0) {
            try {
                Map<String, List<String>> headerMap = (Map<String, List<String>>) headers[0];
                if (headerMap != null && cookies != null) {
                    headerMap.put("Cookie", cookies);
                }
            } catch (ClassCastException cce) {
                cce.printStackTrace();
            }
        } else {
            Log.d(TAG, "Failed set headers, no headers to set");
        }
    }

    /**
     * Keeps the previous cookies when a response has no "set-cookie" entry; the lookup uses that
     * lowercase key exactly.
     */
    private void parseHeaders(Object... headers) {
        if (headers != null && headers.length > 0) {
            try {
                Map<String, List<String>> headerMap = (Map<String, List<String>>) headers[0];
                if (headerMap != null) {
                    List<String> headerCookies = headerMap.get("set-cookie");
                    if (headerCookies != null) {
                        cookies = headerCookies;
                    }
                } else {
                    Log.d(TAG, "Failed parse headers, headers are null");
                }
            } catch (ClassCastException cce) {
                cce.printStackTrace();
            }
        } else {
            Log.d(TAG, "Failed parse headers, no headers to parse");
        }
    }

    /**
     * Only logs; no state changes here.
     */
    private void onConnectionError() {
        Log.d(TAG, "on connection error");
    }

    /**
     * disconnectRequested is set before the socket closes so the resulting onDisconnect clears it;
     * the pending timer is stopped so it cannot reopen the connection.
     */
    @Override
    public void disconnect() {
        if (mSocketConnection != null) {
            synchronized (mWebsocketSyncObject) {
                isConnecting = false;
                cancelReconnectTimer();
                if (mSocketConnection != null) {
                    disconnectRequested = true;
                    mSocketConnection.disconnect();
                }
            }
        }
    }

    /**
     * The timer passes false so a still-connected socket is not torn down; reconnect(false) only
     * calls connect, which returns if already connected.
     */
    private TimerTask getReconnectTask() {
        return new TimerTask() {
            @Override
            public void run() {
                reconnect(false);
            }
        };
    }

    /**
     * Replaces any pending reconnect with a single attempt after 10 seconds.
     */
    private void scheduleReconnect() {
        synchronized (mWebsocketSyncObject) {
            cancelReconnectTimer();

            reconnectTask = getReconnectTask();

            timer = new Timer();
            timer.schedule(reconnectTask, DELAY_BETWEEN_RETRIES_MILLIS);
        }
    }

    /**
     * Both fields end null whether or not a timer was pending, so repeated calls change nothing
     * further.
     */
    private void cancelReconnectTimer() {
        if (reconnectTask != null) {
            reconnectTask.cancel();
            reconnectTask = null;
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void reconnect() {
        reconnect(true);
    }

    /**
     * Example: while connected with true, reconnectOnDisconnection becomes true and disconnect()
     * sets disconnectRequested and closes the socket. onDisconnect then clears the socket, sees
     * reconnectOnDisconnection, resets both flags and calls connect. In every other case connect
     * is called directly.
     */
    private void reconnect(boolean disconnectCurrentConnection) {

        if (!allowedReconnect()) {
            Log.i(TAG,
                    "cannot reconnect: isConnecting = " + isConnecting + " | disconnectRequested = " +
                            disconnectRequested + " | reconnectOnDisconnection = "
                            + reconnectOnDisconnection);
            return;
        }

        // Rechecked under the lock because the flags may have changed since the first check.
        synchronized (mWebsocketSyncObject) {
            if (!allowedReconnect()) {
                Log.i(TAG,
                        "cannot reconnect: isConnecting = " + isConnecting + " | disconnectRequested = " +
                                disconnectRequested + " | reconnectOnDisconnection = "
                                + reconnectOnDisconnection);
                return;
            }

            // Does nothing without a connectivity callback or when it reports no network; no retry
            // is scheduled from here.
            if ((connectivityCallback == null ||
                    !connectivityCallback.isConnectionAvailable())) {
                return;
            }

            Log.i(TAG, "reconnecting... attempt " + retriesAttempt);
            if (isConnected() && disconnectCurrentConnection) {
                reconnectOnDisconnection = true;
                disconnect();
            } else {
                connect();
            }
        }
    }

    /**
     * Example: after disconnect(), disconnectRequested is true and reconnectOnDisconnection false,
     * so timer retries are refused until onDisconnect clears the flag.
     */
    private boolean allowedReconnect() {
        return !isConnecting && (!disconnectRequested || reconnectOnDisconnection);
    }

    @Override
    public boolean isConnecting() {
        return isConnecting;
    }

    @Override
    public boolean isConnected() {
        return mSocketConnection != null && mSocketConnection.connected();
    }

    @Override
    public String getTransport() {
        // Null while disconnected, even if a transport was seen before.
        if (transport != null && isConnected()) {
            return transport.name;
        }

        return null;
    }

    @Override
    public void broadcast(String event, Object... args) {
        if (mSocketConnection != null) {
            synchronized (mWebsocketSyncObject) {
                if (mSocketConnection != null) {
                    // args are sent as the event's argument list with a new ack bound to the event
                    // name; with no socket the emit is dropped.
                    mSocketConnection.emit(event, args, new JalranoAck(ackCallback, event));
                }
            }
        }
    }

    /**
     * Drops the socket reference without removing its listeners, tells the API callback, then
     * schedules a retry within the MAX_RETRIES_ALLOWED limit.
     */
    @Override
    public void onError(Exception e) {
        if (e.getMessage() != null) {
            Log.e(TAG, e.getMessage());
        }

        if (e.getCause() != null) {
            if (e.getCause().getMessage() != null) {
                Log.e(TAG, e.getCause().getMessage());
            } else {
                Log.e(TAG, e.getCause().toString());
            }
        }

        synchronized (mWebsocketSyncObject) {
            isConnecting = false;

            if (mSocketConnection != null) {
                mSocketConnection = null;
            }

            apiCallback.onError(e.getMessage());

            if ((retriesAttempt++) < MAX_RETRIES_ALLOWED) {
                Log.i(TAG, "connection retries : " + retriesAttempt + ". reconnecting...");
                scheduleReconnect();
            } else {
                Log.w(TAG, "too many reconnection attempts");
            }
        }
    }

    /**
     * Completes both plain disconnects and the disconnect half of reconnect(true). Without an API
     * callback it takes the requested, no-reconnect path, so the socket is cleared and stays down.
     */
    @Override
    public void onDisconnect() {
        Log.i(TAG, "Connection terminated.");

        synchronized (mWebsocketSyncObject) {
            if (apiCallback != null) {
                apiCallback.onDisconnect();
            } else {
                reconnectOnDisconnection = false;
                disconnectRequested = true;
            }

            // An unrequested drop keeps the socket and its listeners, leaving recovery to the
            // reconnection enabled in connect.
            if (disconnectRequested) {
                clearSocketConnection();
            }

            if (reconnectOnDisconnection) {
                reconnectOnDisconnection = false;
                disconnectRequested = false;
                // clearSocketConnection has just reset isConnecting and the socket, so connect
                // builds a new socket from the current URL.
                connect();
            }

            // Reset last so the next drop counts as unrequested.
            disconnectRequested = false;
        }
    }

    /**
     * Order matters: isConnecting must be false before reconnect() below, or allowedReconnect
     * would refuse it.
     */
    @Override
    public void onConnect() {
        synchronized (mWebsocketSyncObject) {
            Log.i(TAG, "Connection established");

            retriesAttempt = 0;

            // A disconnect was asked for while connecting, so the new connection is closed instead
            // of reported.
            if (disconnectRequested) {
                Log.i(TAG, "connected but disconnect requested");
                disconnect();
                return;
            }

            // The API callback hears of the connection only when a transport has been recorded.
            if (getTransport() != null) {
                Log.d(TAG, "current transport: " + getTransport());
                apiCallback.onConnect();
                cancelReconnectTimer();
            }

            isConnecting = false;

            // If onTransport rewrote the URL while this connection was being made, its
            // reconnect(true) was refused because isConnecting was true; this repeats it now,
            // moving to the new URL.
            if (urlChanged) {
                reconnect();
            }

        }
    }

    @Override
    public void on(String event, Ack ack, Object... args) {
        apiCallback.onEvent(event, ack, args);
    }

    /**
     * Setting isConnecting makes connect and reconnect return early until onConnect, onError or
     * clearSocketConnection clears it.
     */
    @Override
    public void onReconnect() {
        if (apiCallback == null) {
            // connection is null - client is not alive, so disconnecting
            clearSocketConnection();
        } else {
            isConnecting = true;
        }
    }

    @Override
    public void onReconnectFailed(Exception e) {
        if (e != null && e.getMessage() != null) {
            Log.e(TAG, e.getMessage());
        }

        if (e != null && e.getCause() != null && e.getCause().getMessage() != null) {
            Log.e(TAG, e.getCause().toString());
        }

        synchronized (mWebsocketSyncObject) {
            clearSocketConnection();

            if (apiCallback != null) {
                Throwable cause = null;
                if (e != null) {
                    cause = e.getCause();
                }

                apiCallback.onError(cause != null ? cause.getMessage() : "");

                if (cause instanceof SSLException) {
                    Log.e(TAG, "security exception");
                } else if ((retriesAttempt++) < MAX_RETRIES_ALLOWED) {
                    Log.i(TAG, "connection retries : " + retriesAttempt + ". reconnecting...");
                    scheduleReconnect();
                } else {
                    Log.w(TAG, "too many reconnection attempts");
                }
            } else {
                cancelReconnectTimer();
            }
        }
    }

    /**
     * Removes every listener from the socket and its manager so events from the old connection no
     * longer reach this object, then forgets socket and cookies so the next connect starts without
     * them.
     */
    private void clearSocketConnection() {

        synchronized (mWebsocketSyncObject) {
            cancelReconnectTimer();

            if (mSocketConnection != null) {
                mSocketConnection.off();
                mSocketConnection.io().off();
            }
            mSocketConnection = null;
            cookies = null;
            isConnecting = false;
        }
    }

    @Override
    public void onTransport(Transport transport) {
        if (transport == null) {
            Log.e(TAG, "got null transport");
            return;
        }

        Log.v(TAG, "Got transport event: " + transport.name);
        this.transport = transport;

        if (apiCallback == null) {
            // connection is null - client is not alive, so disconnecting
            Log.i(TAG, "Client is null, disconnecting.");
            disconnect();
            return;
        }

        if (isLocalhost(current_url)) {
            return;
        }

        String port = getPort();

        // we only need to change the port if we call http w/o secured port
        if (port == null) {
            if (transport.name.equals("websocket")) {
                current_url = current_url + ":" + PORT_WEBSOCKET_SECURED;
                urlChanged = true;
            } else {
                if (transport.name.equals("polling")) {
                    current_url = current_url + ":" + PORT_POLLING_SECURED;
                    urlChanged = true;
                }
            }
        }

        if (urlChanged) {
            // Makes sure the rewritten URL uses https before reconnecting.
            if (!current_url.startsWith("https")) {
                current_url = current_url.replace("http", "https");
            }

            reconnect(true);
        }
    }

    /**
     * Runs on each pong; closes the connection when no API callback exists.
     */
    @Override
    public void onKeepAlive() {
        if (apiCallback == null) {
            // connection is null - client is not alive, so disconnecting
            disconnect();
        }
    }

    /**
     * Trace from zero: calls one to five raise the counter to 1..5 and reconnect; call six raises
     * it to 6, reports "socket close error" and disconnects; later calls find 6 > 5 and only log.
     */
    private void handleCloseError() {

        if (closeErrorCounter > MAX_RECONNECT_ATTEMPTS_ON_CLOSE_ERROR) {
            Log.e(TAG, "Got Close Error: keep getting error after disconnect - " +
                    closeErrorCounter);
            return;
        }

        closeErrorCounter++;

        if (closeErrorCounter <= MAX_RECONNECT_ATTEMPTS_ON_CLOSE_ERROR) {
            reconnect();
        } else {
            if (apiCallback != null) {
                apiCallback.onError("socket close error");
            }

            disconnect();
        }
    }

    /**
     * Generate security setup context
     */
    private SSLContext generateSecuredSetup() {
        // current_url != null after creation
        if (!current_url.startsWith("https")) {
            current_url = current_url.replace("http", "https");
        }

        if (!current_url.endsWith(SSL_PORT_POSTFIX)) {
            int lastIndex = current_url.lastIndexOf(":");
            int firstIndex = current_url.indexOf(":");

            if (lastIndex == firstIndex) {
                current_url = current_url + SSL_PORT_POSTFIX;
            } else {
                current_url = current_url.substring(0, lastIndex) + SSL_PORT_POSTFIX;
            }
        }

        // Null when SSLManager fails; the exception is only printed, and connect then skips
        // setting a default context.
        SSLContext sslContext = null;
        try {
            sslContext = SSLManager.getSSLContext(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sslContext;
    }

    /**
     * Text after the last ':' when that colon is past index 0; for a URL without a port this is
     * the part after the scheme, e.g. "//host".
     */
    private String getPort() {
        int lastIndex = current_url.lastIndexOf(":");
        if (lastIndex > 0) {
            return current_url.substring(lastIndex + 1);
        }
        return null;
    }

    /**
     * -1 when the port text is missing or not a number, e.g. "//host".
     */
    private int getIntPort() {
        try {
            return Integer.parseInt(getPort());
        } catch (NumberFormatException | NullPointerException e) {
            return -1;
        }
    }

    private boolean isLocalhost(String url) {
        return false;
    }

    /**
     * Keeps its event name so the ack and the forwarded call both name the event that fired; the
     * arguments are passed on unchanged.
     */
    private class CustomEventsListener implements Emitter.Listener {

        private final String event;

        CustomEventsListener(String event) {
            this.event = event;
        }

        @Override
        public void call(Object... args) {
            RealTimeConnectionManager.this.on(this.event,
                    new JalranoAck(ackCallback, this.event), args);
        }
    }
}
