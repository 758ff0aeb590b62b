package com.avast.web.exception;

/**
 * Checked exception for a ticket that is missing or has expired.
 */
public class ExpiredTicketException extends Exception {

	public ExpiredTicketException(String ticketId) {
		super(ticketId);
	}
}
