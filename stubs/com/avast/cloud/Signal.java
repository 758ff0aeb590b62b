package com.avast.cloud;

/**
 * Stand-in for the HTTP transport framework (not published): thrown to end a request with an HTTP status
 * instead of a response body.
 */
public class Signal extends Exception {
    private final int status;

    public Signal(int status) {
        super("HTTP status " + status);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
