/*
 * Binds one MyRequestContext to each thread: initialize stores it for the calling thread, and
 * current returns it on that thread.
 */
package com.avast.web.core;

public class RequestContext {
    private static final ThreadLocal<MyRequestContext> instance;

    static {
        instance = new ThreadLocal<MyRequestContext>();
    }

    public static void initialize(MyRequestContext instance) {
        RequestContext.instance.set(instance);
    }

    /**
     * Throws UnsupportedOperationException when this thread has no context, including after
     * initialize(null).
     */
    public static MyRequestContext current() {
        if(RequestContext.instance.get() == null){
            throw new UnsupportedOperationException("Request context not supported!");
        }

        return RequestContext.instance.get();
    }

}
