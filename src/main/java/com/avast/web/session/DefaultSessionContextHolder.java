/*
 * Keeps one ApplicationSession per thread in a ThreadLocal. currentSession fills it from
 * getApplicationSessions on the first call on that thread. flush disposes the session and clears
 * the slot, so the next call fetches sessions again.
 */
package com.avast.web.session;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DefaultSessionContextHolder implements SessionContextHolder {
	private static Logger logger = LoggerFactory.getLogger(DefaultSessionContextHolder.class);
	
	private ThreadLocal<ApplicationSession> applicationSessionHolder = new ThreadLocal<ApplicationSession>();

	@Override
	public ApplicationSession currentSession() {
		if(applicationSessionHolder.get() == null) {
			// Each session overwrites the one before, so the thread keeps the last one in the
			// list. An empty list leaves the slot null, and the list is asked for again on the
			// next call.
			for(ApplicationSession session: getApplicationSessions()) {
				applicationSessionHolder.set(session);
			}
		}
		return applicationSessionHolder.get();
	}

	public abstract List<ApplicationSession> getApplicationSessions();
	
	public void flush() {
		ApplicationSession applicationSession = applicationSessionHolder.get();
		try {
			if(applicationSession != null){
				applicationSession.dispose();
			}
		} finally {
			// Removed even if dispose throws, so the thread never keeps a disposed session.
			applicationSessionHolder.remove();
		}
	}
}
