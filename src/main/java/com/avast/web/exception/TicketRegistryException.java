/*
 * Checked exception, so callers must catch or declare it; the constructors forward an optional
 * message and cause.
 */
package com.avast.web.exception;

public class TicketRegistryException extends Exception {
	public TicketRegistryException() {
		super();
	}

	public TicketRegistryException(String message) {
		super(message);
	}

	public TicketRegistryException(String message, Throwable cause) {
		super(message, cause);
	}

	public TicketRegistryException(Throwable cause) {
		super(cause);
	}
}
