/*
 * Stand-in for the Fast Android Networking library, which no registry here serves: a small
 * replacement on OkHttp with only the members this app calls.
 */
package com.androidnetworking.interceptors;

/**
 * Names the logging level; AndroidNetworking.enableLogging hands it on to OkHttp's own logging
 * interceptor.
 */
public class HttpLoggingInterceptor {
    /**
     * Only BASIC here; the library also has NONE, HEADERS and BODY.
     */
    public enum Level {
        BASIC
    }
}
