/*
 * Stand-in for the Fast Android Networking library, which no registry here serves: a small
 * replacement on OkHttp with only the members this app calls.
 */
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

public interface DownloadListener {
    void onDownloadComplete();

    void onError(ANError anError);
}
