/*
 * Stand-in for the Fast Android Networking library, which no registry here serves: a small
 * replacement on OkHttp with only the members this app calls.
 */
package com.androidnetworking.error;

/**
 * A failed request: the HTTP status and body for an error reply ("responseFromServerError"), the
 * cause for a server that can't be reached ("connectionError") or a reply that can't be read
 * ("parseError").
 */
public class ANError extends Exception {
    public static final String RESPONSE_FROM_SERVER_ERROR = "responseFromServerError";
    public static final String CONNECTION_ERROR           = "connectionError";
    public static final String PARSE_ERROR                = "parseError";

    private final int errorCode;
    private final String errorBody;
    private final String errorDetail;

    /**
     * All three values are fixed here; the library's ANError also has setters.
     */
    public ANError(String errorDetail, int errorCode, String errorBody, Throwable cause) {
        super(errorDetail, cause);
        this.errorDetail = errorDetail;
        this.errorCode   = errorCode;
        this.errorBody   = errorBody;
    }

    public int getErrorCode() {return errorCode;}
    public String getErrorBody() {return errorBody;}
    public String getErrorDetail() {return errorDetail;}
}
