package com.avast.cloud;

/**
 * Stand-in for the HTTP transport framework (not published): what the host shares with the transports it
 * creates; the stand-in host shares nothing.
 */
public class TransportContext {
}
