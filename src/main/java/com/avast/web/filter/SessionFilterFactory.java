/*
 * Attaches a session to each request, using the id in a cookie, and stores the session back when
 * the request ends. On the way in, it reads the cookie named by the cookie configuration from the
 * attributes map. It then loads the session from the session manager, or creates a new one when
 * the id is blank or the session has expired, and puts it in the attributes before handing the
 * request on. Responses, signals and errors all go through handleReturnOfRequest before the
 * default behaviour runs. That method invalidates a session marked as invalidated and erases its
 * cookie; otherwise it updates the session and adds a fresh cookie carrying its id. Failures of
 * the manager on that return path are only logged, so the response still continues.
 */
package com.avast.web.filter;

import com.avast.cloud.Connection;
import com.avast.cloud.Signal;
import com.avast.cloud.Transport;
import com.avast.cloud.TransportContext;
import com.avast.cloud.TransportFilterFactory;
import com.avast.syringe.config.ConfigProperty;
import com.avast.web.configuration.CookieConfiguration;
import com.avast.web.dto.Session;
import com.avast.web.exception.SessionExpiredException;
import com.avast.web.exception.TicketRegistryException;
import com.avast.web.manager.SessionManager;
import com.avast.web.util.CookieUtils;
import com.avast.web.util.SessionUtils;
import com.avast.web.util.StringUtils;

import java.util.Map;

import org.jboss.netty.handler.codec.http.Cookie;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter for reading a session based on a cookie.
 *
 *
 */
public class SessionFilterFactory extends TransportFilterFactory {
    @ConfigProperty
    private CookieConfiguration sessionCookieConfiguration;
    @ConfigProperty
    private SessionManager sessionManager;

    /**
     * Attribute key under which the Session object for the current request is stored.
     */
    public static final String SESSION_ATTRIBUTES_PARAM = "_session_id_";

    private static final Logger logger = LoggerFactory.getLogger(SessionFilterFactory.class);

    @Override
    protected Transport createTransportFilter(TransportContext transportContext, Transport transport) throws Exception {
        return new WebTransportFilter(transport) {
            @Override
            protected Object filterRequest(Object request, Connection connection, Map<String, Object> attributes, Map<String, Object> requestLocalProps) throws Exception {
                logger.debug("Loading cookie with sessionId");
                // The cookie is looked up in the attributes map, not parsed from the request
                // object itself.
                String sessionId = CookieUtils.getValueOfCookieWithName(attributes, sessionCookieConfiguration.getCookieName());
                logger.debug("Cookie loaded.");
                Session session;
                if (StringUtils.hasText(sessionId)) {
                    try {
                        session = sessionManager.getSession(sessionId);
                    } catch (SessionExpiredException ex) {
                        logger.debug("Session is expired.");
                        session = sessionManager.createSession();
                    }
                } else {
                    session = sessionManager.createSession();
                }



                // Stored before delegating, so the downstream transport and the return-path
                // handler can both find the session.
                attributes.put(SESSION_ATTRIBUTES_PARAM, session);

                return super.filterRequest(request, connection, attributes, requestLocalProps);
            }

            @Override
            protected Object filterResponse(Object response, Connection connection, Map<String, Object> requestLocalProps, Map<String, Object> attributes) throws Exception {
                logger.debug("Handling response.");
                // Response, signal and error all call the same handler, so the session is stored
                // however the request ends. The super calls then keep the default pass-through or
                // rethrow.
                handleReturnOfRequest(attributes);
                return super.filterResponse(response, connection, requestLocalProps, attributes);
            }

            @Override
            protected Object filterSignal(Signal signal, Connection connection, Map<String, Object> requestLocalProps, Map<String, Object> attributes) throws Signal {
                logger.debug("Handling Signal.");
                handleReturnOfRequest(attributes);
                return super.filterSignal(signal, connection, requestLocalProps, attributes);
            }

            @Override
            protected Object filterError(Throwable error, Connection connection, Map<String, Object> requestLocalProps, Map<String, Object> attributes) throws Throwable {
                logger.debug("Handling Error.");
                handleReturnOfRequest(attributes);
                return super.filterError(error, connection, requestLocalProps, attributes);
            }

            private void handleReturnOfRequest(Map<String, Object> attributes) {
                Session session = SessionUtils.getSession(attributes);
                // A missing session is logged and nothing else is done: no cookie is written and
                // the manager is not called.
                if (session == null) {
                    logger.warn("Cannot find session.");
                    return;
                }

                if (session.isSessionInvalidated()) {
                    logger.debug("Session is invalidated.");
                    // The cookie is erased before the manager call, so the client loses it even
                    // when invalidateSession throws.
                    CookieUtils.eraseCookie(attributes, sessionCookieConfiguration);
                    try {
                        sessionManager.invalidateSession(session);
                    } catch (TicketRegistryException ex) {
                        logger.warn("Session cannot be invalidated.", ex);
                    }
                } else {
                    logger.debug("Updating session.");
                    try {
                        sessionManager.updateSession(session);
                    } catch (TicketRegistryException ex) {
                        // An update failure is logged, but the cookie below is still issued with
                        // the session id.
                        logger.error("Session cannot be updated.", ex);
                    }
                    // A new cookie is built for every request whose session is still valid, so its
                    // settings come from the current cookie configuration each time.
                    Cookie newCookie = CookieUtils.createCookie(session.getSessionId(), sessionCookieConfiguration);
                    CookieUtils.insertNewCookieToAttributes(attributes, newCookie);
                }
            }
        };
    }
}
