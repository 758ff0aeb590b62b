package com.avast.web.ticket.registry;

import com.avast.web.exception.ExpiredTicketException;
import com.avast.web.exception.TicketRegistryException;
import com.avast.web.ticket.Ticket;
import com.google.common.base.Optional;

import java.util.Iterator;

/**
 * Storage for tickets, keyed by id and grouped by index value.
 */
public interface TicketRegistry {
	/**
	 * Adds a ticket to the registry.
	 * 
	 * @param ticket
	 *            the ticket to add.
	 */
	void addTicket(final Ticket ticket) throws TicketRegistryException;
	
	<T extends Ticket> T getTicket(final String ticketId, final Class<T> clazz) throws TicketRegistryException, ExpiredTicketException ;
	
	/**
	 * Retrieves a ticket from the registry.
	 * @param ticketId
	 *            the id of the ticket to retrieve.
	 * @return the matching ticket; a missing or expired ticket is reported by an ExpiredTicketException.
	 */
	Ticket getTicket(final String ticketId) throws TicketRegistryException, ExpiredTicketException;

	/**
	 * Deletes a ticket from the registry.
	 * 
	 * @param ticketId
	 *            the id of the ticket to delete.
	 * @return true if the ticket was deleted, false otherwise.
	 */
	boolean deleteTicket(final String ticketId) throws TicketRegistryException;

	/**
	 * Get all tickets from registry.
	 * It's used by the ticket registry cleaner.
	 * There is no guarantee a ticket is still in the registry after the
	 * tickets are retrieved.
	 *
	 * @return iterator over the tickets currently stored in the registry.
	 */
	Iterator<Ticket> getTickets() throws TicketRegistryException;
	
	<T extends Ticket> void removeAllTicketsWithIndexValue(String value, Optional<Class<T>> ticketClass, Optional<String> preserveTicketId) throws TicketRegistryException;
}
