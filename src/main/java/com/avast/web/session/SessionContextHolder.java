/*
 * Supplies the application session for the current caller.
 */
package com.avast.web.session;

public interface SessionContextHolder {
	ApplicationSession currentSession();
}
