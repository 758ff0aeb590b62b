package com.avast.cloud;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the HTTP transport framework (not published): what a handler is told of its request.
 */
public class RequestContext {
    private final String method;
    private final String path;
    private final Map<String, List<String>> parameters;
    private final Map<String, Object> attributes;
    private final RequestResponseSession session;

    public RequestContext(String method, String path, Map<String, List<String>> parameters, Map<String, Object> attributes, RequestResponseSession session) {
        this.method = method;
        this.path = path;
        this.parameters = parameters;
        this.attributes = attributes;
        this.session = session;
    }

    public String getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public Map<String, List<String>> getParameters() {
        return parameters;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public RequestResponseSession getSession() {
        return session;
    }
}
