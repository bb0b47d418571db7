/*
 * Checks connectivity for the app. isNetworkAvailable asks NetworkChangeReceiver whether a network
 * is up. isServerReachable makes one timed HTTP request on a shared thread pool.
 * setConnectedToServer combines the two and stores both flags on App.
 */
package com.ralvavia.mediaplayer.util;

import android.content.Context;
import android.util.Log;

import com.ralvavia.mediaplayer.app.App;
import com.ralvavia.mediaplayer.broadcastreceiver.NetworkChangeReceiver;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetworkUtil {

    /**
     * Shared base client; each probe derives a client with its own timeout through newBuilder,
     * which shares the base's connection pool and dispatcher.
     */
    private static final OkHttpClient    HTTP_CLIENT = new OkHttpClient();
    /**
     * Cached pool: a thread for each probe running at the same time, with idle threads reused.
     */
    private static final ExecutorService EXECUTOR    = Executors.newCachedThreadPool();

    public static boolean isNetworkAvailable(Context context) {
        // A new receiver is made only to call its isOnline check; it is not registered.
        return new NetworkChangeReceiver().isOnline(context);
    }

    /**
     * The server counts as reachable when it answers a request to the endpoint, whatever its
     * status, within the app's timeout. The request runs on a worker thread, so the main thread
     * only waits for its answer.
     */
    public static boolean isServerReachable(App app, String endpoint) {
        final int timeout = app.getPrefsOkhttpClientTimeout();
        // callTimeout bounds the whole call, connecting and reading the body included.
        final OkHttpClient client = HTTP_CLIENT.newBuilder().callTimeout(timeout, TimeUnit.MILLISECONDS).build();

        try {
            final Request request = new Request.Builder()
                    .url(endpoint)
                    .addHeader("Authorization", app.getEncodeBasicAuth())
                    .build();

            // Any status counts, so a 401 or 500 still means reachable; only an exception, such as
            // no answer or a timeout, gives false.
            Future<Integer> status = EXECUTOR.submit(() -> {
                try (Response response = client.newCall(request).execute()) {
                    return response.code();
                }
            });

            // The wait for the worker is limited by the same timeout value as the call itself.
            Log.d(App.TAG, String.format("isServerReachable: [%s] answered %s", endpoint, status.get(timeout, TimeUnit.MILLISECONDS)));

            return true;

        } catch (Exception e) {

            Log.d(App.TAG, String.format("isServerReachable: [%s] unreachable: %s", endpoint, e));

            return false;
        }
    }

    public static void setConnectedToServer(App app) {
        boolean connectedToInternet = isNetworkAvailable(app.getApplicationContext());

        app.setConnectedToInternet(connectedToInternet);
        // The server is probed only when a network is up; with none, it is marked unreachable
        // without a request.
        app.setConnectedToServer(connectedToInternet && isServerReachable(app, app.getPrefsServerEndpoint()));
    }
}
