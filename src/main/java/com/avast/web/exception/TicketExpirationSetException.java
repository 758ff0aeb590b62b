/*
 * Unchecked exception whose four constructors only forward an optional message and cause to
 * RuntimeException, adding no state.
 */
package com.avast.web.exception;

public class TicketExpirationSetException extends RuntimeException {
	public TicketExpirationSetException() {
		super();
	}

	public TicketExpirationSetException(String message) {
		super(message);
	}

	public TicketExpirationSetException(String message, Throwable cause) {
		super(message, cause);
	}

	public TicketExpirationSetException(Throwable cause) {
		super(cause);
	}
}
