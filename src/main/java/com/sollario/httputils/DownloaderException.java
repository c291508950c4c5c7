/*
 * Carries a download failure as a category plus, where one exists, the underlying exception and
 * the HTTP status, which listeners read through getError and getResponseCode.
 */
package com.sollario.httputils;

/**
 * Why a PS_HttpRetrieverV25 download failed: the ERROR, the cause if any, and the HTTP response
 * code (0 when there was no HTTP error).
 */
public class DownloaderException extends Exception {

    public enum ERROR {
        FILE_NOTFOUND,
        FAILEDDOWNLOAD_GIVINGCACHE,
        BADDOWNLOAD_NOCACHE,
        NO_NETWORK_WITHCACHE,
        NO_NETWORK_NOCACHE,
        EXCEPTION,
        IOEXCEPTION,
        MALFORMED_URL,
        REQUEST_BAD_REQUEST,
        REQUEST_FORBIDDEN,
        REQUEST_404,
        REQUEST_UNAUTHORIZED,
        REQUEST_TIMEOUT,
        REQUEST_INTERNALSERVERERROR,
        REQUEST_SERVICE_UNAVAILABLE,
        REQUEST_OTHERHTTPCODE
    }

    /**
     * Not final: setError lets a handler recategorise a failure after it was created, while the
     * response code stays fixed.
     */
    private ERROR error;
    private final int responseCode;

    public DownloaderException(ERROR error) {
        // The short form leaves getCause null.
        this(error, null, 0);
    }

    public DownloaderException(ERROR error, Exception cause, int responseCode) {
        super(cause);
        this.error = error;
        this.responseCode = responseCode;
    }

    public void setError(ERROR error) {
        this.error = error;
    }

    public ERROR getError() {
        return error;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
