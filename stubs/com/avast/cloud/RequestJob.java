package com.avast.cloud;

import java.util.concurrent.Callable;

/**
 * Stand-in for the HTTP transport framework (not published): the work that answers one request.
 */
public interface RequestJob<T> extends Callable<T> {
    boolean isAsynchronous();

    boolean isOneWay();

    Object getOrderKey();
}
