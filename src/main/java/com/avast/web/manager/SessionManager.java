/*
 * Declares the session lifecycle: create a session, load one by id (failing once it has expired),
 * invalidate it, and write back its changes, each possibly failing with a registry error.
 */
package com.avast.web.manager;

import com.avast.web.dto.Session;
import com.avast.web.exception.SessionExpiredException;
import com.avast.web.exception.TicketRegistryException;

public interface SessionManager {

    public Session createSession() throws TicketRegistryException;

    public Session getSession(String sessionId) throws SessionExpiredException, TicketRegistryException;

    public void invalidateSession(Session session) throws TicketRegistryException;

    public void updateSession(Session session) throws TicketRegistryException;

}
