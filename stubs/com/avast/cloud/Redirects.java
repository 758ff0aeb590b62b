package com.avast.cloud;

import java.util.Map;

/**
 * Stand-in for the HTTP transport framework (not published): redirects as signals.
 */
public class Redirects {

    /**
     * Puts the Location header into the attributes and returns the signal that ends the request
     * with the given status. A signal's response has no body, so the body is not sent.
     */
    public static Signal sendRedirect(int code, String url, String body, Map<String, Object> attributes) {
        attributes.put("Response:Location", url);
        return new Signal(code);
    }
}
