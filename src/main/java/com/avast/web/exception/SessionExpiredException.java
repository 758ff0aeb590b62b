package com.avast.web.exception;

/**
 * Checked exception for a session that is unknown or has expired.
 */
public class SessionExpiredException extends Exception {

	public SessionExpiredException() {
		super();
	}

	public SessionExpiredException(String message) {
		super(message);
	}
}
