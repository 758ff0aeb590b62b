/*
 * Keeps sessions in a persistent write-through cache keyed by random 16-character ids.
 * createSession draws ids until one is not yet a key, registers that key and returns a Session
 * with no store. getSession loads the stored map, wraps it in a Session and checks an expiration
 * timestamp kept under a reserved key; a missing map or a past timestamp raises
 * SessionExpiredException. updateSession writes the session back only when it has removed or
 * updated rows or its expiration needs moving, and each such write resets the expiration to now
 * plus the configured duration.
 */
package com.avast.web.manager;

import com.avast.jmx.JMXProperty;
import com.avast.jmx.MyDynamicBean;
import com.avast.syringe.config.ConfigProperty;
import com.avast.web.cache.CacheValue;
import com.avast.web.cache.PersistentWriteThroughCache;
import com.avast.web.configuration.CookieConfiguration;
import com.avast.web.dto.Session;
import com.avast.web.exception.SessionExpiredException;
import com.avast.web.exception.TicketRegistryException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionManagerImpl implements SessionManager {

    @ConfigProperty
    private PersistentWriteThroughCache<String, String, CacheValue> persistentWriteThroughCache;
    @ConfigProperty
    private int sessionDurationInMillis;
    @ConfigProperty
    private CookieConfiguration sessionCookieConfiguration;

    /**
     * Reserved store key holding the SessionExpirationHolder, read on load and rewritten on every
     * update.
     */
    private static final String SESSION_EXPIRATION_PARAM = "_session_expiration_time";

    /**
     * With the 62 characters of VALID_CHARS this gives 62^16 possible ids.
     */
    private static final int sessionIdLength = 16;
    private final SecureRandom random;
    public static final char[] VALID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890".toCharArray();

    @JMXProperty
    private AtomicLong duplicateSessionId = new AtomicLong(0);

    private static final Logger logger = LoggerFactory.getLogger(SessionManagerImpl.class);


    public SessionManagerImpl() {
        // The generator must exist before createSessionId runs, so it is created first in the
        // constructor.
        this.random = new SecureRandom();

        MyDynamicBean.exposeAndRegisterSilently(this);
    }

    @Override
    public Session createSession() throws TicketRegistryException {
        logger.debug("Creating session.");

        String sessionId = createSessionId();
        // Retries until the id is not already a key; every retry adds one to the duplicate
        // counter.
        while (persistentWriteThroughCache.keyExists(sessionId)) {
            sessionId = createSessionId();
            duplicateSessionId.incrementAndGet();
        }

        // The key is saved before the Session is returned, so a later keyExists check sees it as
        // taken.
        persistentWriteThroughCache.saveKey(sessionId);
        Session result = new Session(sessionId, null);

        logger.debug("Created session with id: {}", result.getSessionId());
        return result;
    }

    @Override
    public Session getSession(String sessionId) throws SessionExpiredException, TicketRegistryException {
        logger.debug("Loading session with id: {}", sessionId);
        Session session = getSession_(sessionId);
        return session;
    }

    @Override
    public void invalidateSession(Session session) throws TicketRegistryException {
        persistentWriteThroughCache.invalidateKey(session.getSessionId());
    }

    @Override
    public void updateSession(Session session) throws TicketRegistryException {
        SessionExpirationHolder sessionExpirationHolder = session.get(SESSION_EXPIRATION_PARAM, SessionExpirationHolder.class);
        boolean updateExpiration = false;
        if (sessionExpirationHolder != null) {
            DateTime sessionExpiration = new DateTime(sessionExpirationHolder.getSessionExpiration());
            // Example: the session expires in 10 minutes and the cookie max age is 1800 seconds,
            // so the cookie would end 30 minutes from now; 10 is before 30, so the expiration is
            // moved.
            DateTime cookieExpiration = new DateTime().plusSeconds(sessionCookieConfiguration.getMaxAge());

            if (sessionExpiration.isBefore(cookieExpiration)) {
                updateExpiration = true;
            }
        } else {
            // No holder yet, as for a session fresh from createSession, so the first update always
            // writes a timestamp.
            updateExpiration = true;
        }

        // The session is prolonged as soon as it has any change.
        if (updateExpiration || !session.getRemovedRows().isEmpty() || !session.getUpdatedRows().isEmpty()) {
            logger.debug("Session: {} has some changes.", session.getSessionId());

            // Example: with a duration of 1800000 ms the new expiration is 30 minutes from now. It
            // is put into the session before the cache update so the write carries it.
            sessionExpirationHolder = new SessionExpirationHolder(new DateTime().plusMillis(sessionDurationInMillis).getMillis());
            session.put(SESSION_EXPIRATION_PARAM, sessionExpirationHolder);

            persistentWriteThroughCache.update(session.getSessionId(), session.getStore(), session.getRemovedRows(), session.getUpdatedRows());
        } else {
            logger.debug("Session: {} has no changes.", session.getSessionId());
        }
    }

    private Session getSession_(String sessionId) throws SessionExpiredException, TicketRegistryException {
        // A null map means the cache has no entry for this id, which is reported as an expired
        // session.
        Map<String, CacheValue> store = persistentWriteThroughCache.get(sessionId);

        Session session = null;
        if (store != null) {
            session = new Session(sessionId, store);
            // Throws if the stored timestamp is in the past; otherwise the session is returned as
            // loaded.
            sessionExpired(session);
            return session;
        } else {
            throw new SessionExpiredException("Session expired.");
        }
    }

    private void sessionExpired(Session session) throws SessionExpiredException {
        SessionExpirationHolder sessionExpirationHolder = session.get(SESSION_EXPIRATION_PARAM, SessionExpirationHolder.class);
        // A session without a holder is treated as valid.
        if (sessionExpirationHolder == null) {
            logger.debug("SessionExpirationHolder is not set for session: {}", session.getSessionId());
        } else {
            if (sessionExpirationHolder.isExpired()) {
                throw new SessionExpiredException();
            }
        }
    }

    private String createSessionId() {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < sessionIdLength; i++) {
            // nextInt(62) yields an index from 0 to 61, so each character is drawn uniformly from
            // VALID_CHARS.
            char c = VALID_CHARS[random.nextInt(VALID_CHARS.length)];
            out.append(c);
        }
        return out.toString();
    }

    /**
     * Holds the expiration as epoch milliseconds; externalization writes and reads only that long,
     * and the public no-argument constructor is what readExternal fills in.
     */
    public static class SessionExpirationHolder implements CacheValue, Externalizable {
        private static final long serialVersionUID = 4736891354959723831L;

        private long sessionExpiration;

        public SessionExpirationHolder() {
        }

        public SessionExpirationHolder(long sessionExpiration) {
            this.sessionExpiration = sessionExpiration;
        }

        @Override
        public CacheValue getMutationSafeReference() {
            return this;
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            out.writeLong(this.sessionExpiration);
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            this.sessionExpiration = in.readLong();
        }

        /**
         * True only once the expiration instant lies strictly before the current time.
         */
        public boolean isExpired() {
            DateTime expirationTime = new DateTime(sessionExpiration);
            return expirationTime.isBeforeNow();
        }

        private long getSessionExpiration() {
            return sessionExpiration;
        }
    }
}
