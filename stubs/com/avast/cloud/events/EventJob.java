package com.avast.cloud.events;

/**
 * Stand-in for the HTTP transport framework (not published): work a transport asks the host to do for a channel event.
 */
public interface EventJob {
}
