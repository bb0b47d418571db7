/*
 * Keeps one OkHttp WebSocket for the app and turns its traffic into named JSON events in both
 * directions. The Builder fixes the URL, headers and ping interval, and connect() opens the socket
 * with a Listener. OkHttp runs that Listener's callbacks on its own thread. Every callback except
 * onClosing posts its work to a main-looper handler, so the open flag, the queue of held messages
 * and the listener lookups are handled there. Listeners should be registered before connect(), and
 * connect() must run before send, which uses the socket directly.
 */
package com.ralvavia.mediaplayer.network;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralvavia.mediaplayer.app.App;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * WebSocket client on OkHttp. Messages are JSON objects {"event": ..., "data": ...} both ways.
 * The connection events "open", "closed" and "reconnecting" go to onEvent listeners, the events
 * the server pushes to onEventResponse listeners; every listener runs on the main thread.
 */
public class WebSocketClient {

    /**
     * Names fired to onEvent listeners by the client itself; events the server sends go to
     * onEventResponse listeners, keyed by the incoming "event" field.
     */
    public static final String EVENT_OPEN         = "open";
    public static final String EVENT_CLOSED       = "closed";
    public static final String EVENT_RECONNECTING = "reconnecting";
    /**
     * In milliseconds: a connect after the first waits this long, so a server that is down is
     * not called in a tight loop.
     */
    private static final long RECONNECT_DELAY = 5000;

    /**
     * The callbacks and the delayed reconnect are posted here, so the fields they touch change on
     * the main thread.
     */
    private final Handler      mHandler = new Handler(Looper.getMainLooper());
    private final OkHttpClient mClient;
    private final Request      mRequest;
    /**
     * One listener per event name: registering a second listener for the same name replaces the
     * first, as HashMap.put does.
     */
    private final Map<String, OnEventListener>         mEventListeners         = new HashMap<>();
    private final Map<String, OnEventResponseListener> mEventResponseListeners = new HashMap<>();
    /**
     * Messages already encoded by toMessage. sendOnOpen queues them while mOpen is false, and
     * Listener.onOpen sends them in order.
     */
    private final List<String> mSendOnOpen = new ArrayList<>();
    /**
     * Null until the first connect(); connect also uses that null to tell a first connect from a
     * reconnect.
     */
    private WebSocket mWebSocket;
    /**
     * Set true on open and false on close or failure, both on the main thread; only sendOnOpen
     * reads it.
     */
    private boolean   mOpen;

    public interface OnEventListener {
        void onMessage(String message);
    }

    public interface OnEventResponseListener {
        void onMessage(String event, String data);
    }

    public static class Builder {
        private final Request.Builder mRequest = new Request.Builder();
        /**
         * Stays zero unless setPingInterval is called, and OkHttp sends no pings for an interval
         * of zero.
         */
        private long mPingInterval;

        public static Builder with(String url) {
            Builder builder = new Builder();
            builder.mRequest.url(url);
            return builder;
        }

        public Builder addHeader(String name, String value) {
            mRequest.addHeader(name, value);
            return this;
        }

        public Builder setPingInterval(long interval, TimeUnit unit) {
            // Stored in milliseconds whatever the unit, e.g. 30 seconds becomes 30000, and build
            // passes it on with TimeUnit.MILLISECONDS.
            mPingInterval = unit.toMillis(interval);
            return this;
        }

        public WebSocketClient build() {
            // The Request is built here, so changes made to this builder after build() do not
            // reach the client it returned.
            return new WebSocketClient(new OkHttpClient.Builder().pingInterval(mPingInterval, TimeUnit.MILLISECONDS).build(), mRequest.build());
        }
    }

    private WebSocketClient(OkHttpClient client, Request request) {
        mClient  = client;
        mRequest = request;
    }

    /**
     * Opens the socket; called again after it closed, it says "reconnecting" and opens it after
     * RECONNECT_DELAY.
     */
    public WebSocketClient connect() {
        if (mWebSocket == null) {
            mWebSocket = mClient.newWebSocket(mRequest, new Listener());
        } else {
            fireEvent(EVENT_RECONNECTING, mRequest.url().toString());
            // The old socket is not reused: after RECONNECT_DELAY a new socket with a new Listener
            // replaces mWebSocket.
            mHandler.postDelayed(() -> mWebSocket = mClient.newWebSocket(mRequest, new Listener()), RECONNECT_DELAY);
        }
        return this;
    }

    public void onEvent(String event, OnEventListener listener) {
        mEventListeners.put(event, listener);
    }

    public void onEventResponse(String event, OnEventResponseListener listener) {
        mEventResponseListeners.put(event, listener);
    }

    /**
     * Sends now; a socket that is still connecting sends it once open.
     */
    public void send(String event, String data) {
        // mWebSocket is null until connect() has run, so this is only valid after it.
        mWebSocket.send(toMessage(event, data));
    }

    /**
     * Held until the socket is open, then sent.
     */
    public void sendOnOpen(String event, String data) {
        // Once the socket is open the message goes out at once; before the first open, or after a
        // close, it waits in mSendOnOpen for the next onOpen.
        if (mOpen) {
            send(event, data);
        } else {
            mSendOnOpen.add(toMessage(event, data));
        }
    }

    private static String toMessage(String event, String data) {
        try {
            // E.g. toMessage("audit", "x") gives {"event":"audit","data":"x"}; a null data drops
            // the "data" key, because JSONObject.put with a null value removes the key.
            return new JSONObject().put("event", event).put("data", data).toString();
        } catch (JSONException e) {
            // Turned into an unchecked exception so callers of send and sendOnOpen need not catch
            // JSONException.
            throw new IllegalArgumentException(e);
        }
    }

    private void fireEvent(String event, String message) {
        // An event with no registered listener is dropped without a log.
        OnEventListener listener = mEventListeners.get(event);
        if (listener != null) listener.onMessage(message);
    }

    private class Listener extends WebSocketListener {

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            // The queue is flushed before EVENT_OPEN fires, so held messages reach the server
            // before anything an open listener sends.
            mHandler.post(() -> {
                mOpen = true;
                for (String message : mSendOnOpen) webSocket.send(message);
                mSendOnOpen.clear();
                fireEvent(EVENT_OPEN, response.message());
            });
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            mHandler.post(() -> {
                try {
                    JSONObject message = new JSONObject(text);
                    // The listener is picked by the "event" field. Text that is not JSON, or has
                    // no "event", goes to the catch and is only logged. A missing "data" arrives
                    // as "" through optString.
                    OnEventResponseListener listener = mEventResponseListeners.get(message.getString("event"));
                    if (listener != null) listener.onMessage(message.getString("event"), message.optString("data"));
                } catch (JSONException e) {
                    Log.e(App.TAG, String.format("WebSocketClient: unreadable message [%s]", text));
                }
            });
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answers the server's close with the same code and reason, which completes the close
            // handshake so that onClosed follows.
            webSocket.close(code, reason);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            closed(String.format("%s %s", code, reason));
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            // OkHttp sends no onClosed after a failure, so both paths report EVENT_CLOSED through
            // closed().
            closed(String.valueOf(t));
        }

        private void closed(String message) {
            mHandler.post(() -> {
                // After this, sendOnOpen holds messages again. Nothing here reconnects; a new
                // socket needs another call to connect().
                mOpen = false;
                fireEvent(EVENT_CLOSED, message);
            });
        }
    }
}
