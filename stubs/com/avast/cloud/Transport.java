package com.avast.cloud;

import com.avast.cloud.events.CloudEvent;
import com.avast.cloud.events.EventJob;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the HTTP transport framework (not published): takes a request and returns the worker that
 * answers it, or null when the request is not for this transport.
 */
public interface Transport {
    RequestWorker handleRequest(Object request, Connection connection, ResponseListener responseListener, Map<String, Object> attributes) throws Exception;

    List<EventJob> channelEvent(CloudEvent event, Connection connection);
}
