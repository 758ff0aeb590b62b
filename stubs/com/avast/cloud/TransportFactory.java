package com.avast.cloud;

/**
 * Stand-in for the HTTP transport framework (not published): a configured bean that creates a transport.
 */
public interface TransportFactory {
    Transport createTransport(TransportContext transportContext) throws Exception;
}
