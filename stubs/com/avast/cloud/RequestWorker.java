package com.avast.cloud;

import java.io.Closeable;

/**
 * Stand-in for the HTTP transport framework (not published): runs a request's job and writes its answer.
 */
public interface RequestWorker {
    void run();

    Closeable getSession();

    boolean isAsynchronous();

    Object getOrderKey();
}
