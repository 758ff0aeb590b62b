package com.avast.cloud;

import com.avast.syringe.config.ConfigProperty;

/**
 * Stand-in for the HTTP transport framework (not published): base of the transport factories; it holds
 * their common settings, which the stand-in host does not use.
 */
public abstract class NoKeepAliveTransportFactory implements TransportFactory {
    @ConfigProperty(optional = true)
    private String globalEncKeyHex;
    @ConfigProperty(optional = true)
    private String superSecret;
    @ConfigProperty(optional = true)
    private boolean keepAlive;
}
