/*
 * Holds cookie settings that configuration fills in through the annotated fields and that callers
 * read back through getters. Four properties are declared without the optional flag, while maxAge
 * and httpOnly are marked optional.
 */
package com.avast.web.configuration;

import com.avast.syringe.config.ConfigProperty;

public class CookieConfiguration {
    @ConfigProperty
    private String cookieDomain;
    @ConfigProperty
    private boolean cookieSecure;
    @ConfigProperty
    private String cookieName;
    @ConfigProperty
    private String cookiePath;
    /**
     * Boxed Integer, so it stays null when the optional property is absent. The setter takes an
     * int, which is autoboxed.
     */
    @ConfigProperty(optional = true)
    private Integer maxAge;
    /**
     * Defaults to true when not configured. No setter is declared, so apart from configuration
     * injection it keeps this default.
     */
    @ConfigProperty(optional = true)
    private boolean httpOnly = true;

    public final Integer getMaxAge() {
        return maxAge;
    }

    public final void setMaxAge(final int maxAge) {
        this.maxAge = maxAge;
    }

    public final String getCookiePath() {
        return cookiePath;
    }

    public final void setCookiePath(final String cookiePath) {
        this.cookiePath = cookiePath;
    }

    public final String getCookieName() {
        return cookieName;
    }

    public final void setCookieName(final String cookieName) {
        this.cookieName = cookieName;
    }

    public final boolean isCookieSecure() {
        return cookieSecure;
    }

    public boolean isHttpOnly() {
        return httpOnly;
    }

    public final void setCookieSecure(final boolean cookieSecure) {
        this.cookieSecure = cookieSecure;
    }

    public final String getCookieDomain() {
        return cookieDomain;
    }

    public final void setCookieDomain(final String cookieDomain) {
        this.cookieDomain = cookieDomain;
    }
}
