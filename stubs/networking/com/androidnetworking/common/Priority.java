/*
 * Stand-in for the Fast Android Networking library, which no registry here serves: a small
 * replacement on OkHttp with only the members this app calls.
 */
package com.androidnetworking.common;

/**
 * Request priority; OkHttp runs requests in arrival order, so it is kept only as a label.
 */
public enum Priority {
    /**
     * Only MEDIUM here; the library's enum also has LOW, HIGH and IMMEDIATE.
     */
    MEDIUM
}
