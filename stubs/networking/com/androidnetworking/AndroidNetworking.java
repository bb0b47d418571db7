/*
 * Stand-in for the Fast Android Networking library, which no registry here serves: a small
 * replacement on OkHttp with only the members this app calls.
 */
package com.androidnetworking;

import android.content.Context;
import android.util.Log;

import com.androidnetworking.common.ANRequest;
import com.androidnetworking.interceptors.HttpLoggingInterceptor;

import okhttp3.OkHttpClient;

/**
 * Entry point: holds the shared OkHttp client and starts the request builders.
 */
public class AndroidNetworking {

    private static OkHttpClient client = new OkHttpClient();

    public static void initialize(Context context, OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    /**
     * Logs every request of the shared client at the given level, through OkHttp's own logging
     * interceptor.
     */
    public static void enableLogging(HttpLoggingInterceptor.Level level) {
        okhttp3.logging.HttpLoggingInterceptor logging = new okhttp3.logging.HttpLoggingInterceptor(
                message -> Log.d("AndroidNetworking", message));
        logging.setLevel(okhttp3.logging.HttpLoggingInterceptor.Level.valueOf(level.name()));
        client = client.newBuilder().addInterceptor(logging).build();
    }

    public static OkHttpClient getClient() {
        return client;
    }

    public static ANRequest.Builder get(String url) {
        return new ANRequest.Builder("GET", url, null, null);
    }

    public static ANRequest.Builder post(String url) {
        return new ANRequest.Builder("POST", url, null, null);
    }

    /**
     * The file is written to dirPath/fileName, the folder made when missing.
     */
    public static ANRequest.Builder download(String url, String dirPath, String fileName) {
        return new ANRequest.Builder("GET", url, dirPath, fileName);
    }
}
