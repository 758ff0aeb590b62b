package com.avast.cloud;

/**
 * Stand-in for the HTTP transport framework (not published): sees a request's response, signal or error
 * before it is written, and returns the message to write.
 */
public interface ResponseListener {
    Object onResponse(Object response) throws Exception;

    Object onSignal(Signal signal) throws Signal;

    Object onError(Throwable error) throws Throwable;
}
