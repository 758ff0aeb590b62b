/*
 * Unchecked exception for a page that was not found; its four constructors forward an optional
 * message and cause to RuntimeException.
 */
package com.avast.web.exception;

public class PageNotFoundException extends RuntimeException {
	private static final long serialVersionUID = 343434234L;
	
	public PageNotFoundException() {
		super();
	}

	public PageNotFoundException(String msg) {
		super(msg);
	}

	public PageNotFoundException(Throwable cause) {
		super(cause);
	}

	public PageNotFoundException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
