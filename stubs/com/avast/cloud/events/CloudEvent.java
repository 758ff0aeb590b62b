package com.avast.cloud.events;

/**
 * Stand-in for the HTTP transport framework (not published): a channel event that the host hands to
 * {@link com.avast.cloud.Transport#channelEvent}.
 */
public interface CloudEvent {
}
