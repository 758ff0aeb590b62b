package com.avast.web.util;

import com.avast.web.dto.Session;

import java.util.Map;

public class SessionUtils {

    /**
     *
     * @param attributes request attributes
     * @return session object associated with the current request or null
     */
    public static Session getSession(Map<String, Object> attributes) {
        // Returns null when no session has been attached to the request.
        return (Session) attributes.get("_session_id_");
    }

}
