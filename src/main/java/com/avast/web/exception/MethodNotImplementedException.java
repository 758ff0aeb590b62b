package com.avast.web.exception;

/**
 * Unchecked exception for an HTTP method that a handler does not serve.
 */
public class MethodNotImplementedException extends RuntimeException {

	public MethodNotImplementedException(String method) {
		super(method);
	}
}
