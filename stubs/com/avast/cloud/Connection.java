package com.avast.cloud;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Stand-in for the HTTP transport framework (not published): the client connection a request came on.
 */
public interface Connection {
    Sink getSink();

    boolean isOpen();

    void close() throws IOException;

    InetSocketAddress getRemoteAddress();
}
