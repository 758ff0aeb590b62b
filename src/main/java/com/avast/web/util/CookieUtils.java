/*
 * Helpers that read request cookies from the per-request attributes map and queue response cookies
 * into it, building them from a CookieConfiguration. Incoming cookies are expected as a set under
 * "REQUEST_COOKIES". Cookies to send are collected in a set under "NEW_COOKIES_TO_SEND".
 */
package com.avast.web.util;

import com.avast.web.configuration.CookieConfiguration;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jboss.netty.handler.codec.http.Cookie;
import org.jboss.netty.handler.codec.http.DefaultCookie;

public class CookieUtils {
	/**
	 * Returns the value of the first cookie whose name matches exactly, or null when none matches
	 * or no cookies were stored.
	 */
	public static String getValueOfCookieWithName(Map<String, Object> attributes, String cookieName) {
		@SuppressWarnings("unchecked")
		Set<Cookie> cookies = (Set<Cookie>) attributes.get("REQUEST_COOKIES");
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (cookie.getName().equals(cookieName)) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}

	public static Cookie createCookie(String value, CookieConfiguration conf) {
		Cookie result = new DefaultCookie(conf.getCookieName(), value);
		// Without a configured max age, the cookie keeps DefaultCookie's default.
		if (conf.getMaxAge() != null) {
			result.setMaxAge(conf.getMaxAge());
		}
		result.setDomain(conf.getCookieDomain());
		result.setSecure(conf.isCookieSecure());
		result.setPath(conf.getCookiePath());
		result.setHttpOnly(conf.isHttpOnly());
		return result;
	}

	public static void insertNewCookieToAttributes(Map<String, Object> attributes, Cookie newCookie) {
		// A null cookie is ignored and nothing is queued.
		if (newCookie == null) {
			return;
		}
		@SuppressWarnings("unchecked")
		Set<Cookie> newCookies = (Set<Cookie>) attributes.get("NEW_COOKIES_TO_SEND");
		// The set is created on first use, so callers never need to set up the attribute
		// themselves.
		if (newCookies == null) {
			newCookies = new HashSet<Cookie>();
			attributes.put("NEW_COOKIES_TO_SEND", newCookies);
		}
		newCookies.add(newCookie);
	}

	public static void eraseCookie(Map<String, Object> attributes, CookieConfiguration conf) {
		// Sends an empty cookie with max age 0 and the same domain, path and flags, so the client
		// replaces and then drops the stored cookie.
		Cookie invalidateCookie = new DefaultCookie(conf.getCookieName(), "");
		invalidateCookie.setMaxAge(0);

		invalidateCookie.setDomain(conf.getCookieDomain());
		invalidateCookie.setSecure(conf.isCookieSecure());
		invalidateCookie.setPath(conf.getCookiePath());
		invalidateCookie.setHttpOnly(conf.isHttpOnly());

		insertNewCookieToAttributes(attributes, invalidateCookie);
	}


}
