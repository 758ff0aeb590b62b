/*
 * Per-request data: locale, session object, attribute map and HTTP headers.
 */
package com.avast.web.core;

import java.util.Locale;
import java.util.Map;

public interface MyRequestContext {
    Locale getLocale();

    Object getSession();

    Map<String, Object> getAttributes();

    Map<String, String> getHttpHeaders();
}
