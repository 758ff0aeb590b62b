/*
 * Externalizable ticket with an id, expiry check, state update and index value.
 */
package com.avast.web.ticket;

import java.io.Externalizable;

public interface Ticket extends Externalizable {
	String getId();

	boolean isExpired();
	
	void updateState();
	
	String getIndexValue();
}
