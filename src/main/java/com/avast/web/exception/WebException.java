/*
 * Unchecked exception that carries an ErrorModel; newAccessDeniedException builds one around
 * ErrorModel.ACCESS_DENIED, with no message or cause.
 */
package com.avast.web.exception;

import com.avast.web.model.ErrorModel;

public class WebException extends RuntimeException {
	
	private ErrorModel errorModel;
	
	public WebException(ErrorModel errorModel) {
		this.errorModel = errorModel;
	}

	public WebException(ErrorModel errorModel, Throwable cause) {
		super(cause);
		this.errorModel = errorModel;
	}
	
	public static WebException newAccessDeniedException(){
		return new WebException(ErrorModel.ACCESS_DENIED);
	}

	
}
