/*
 * Ticket registry that stores tickets through a TicketRegistryDao, leaving expiry handling to the
 * base class and the policy hook to subclasses. Any exception from a DAO call reaches the caller
 * wrapped in a TicketRegistryException.
 */
package com.avast.web.ticket.registry;

import com.avast.syringe.config.ConfigProperty;
import com.avast.web.dao.TicketRegistryDao;
import com.avast.web.exception.TicketRegistryException;
import com.avast.web.ticket.Ticket;
import com.google.common.base.Optional;

import java.util.Iterator;
import java.util.List;

public abstract class PersistentTicketRegistry extends AbstractTicketRegistry {
	
	@ConfigProperty
	private TicketRegistryDao ticketRegistryDao;
	
	@Override
	public void addTicket(Ticket ticket) throws TicketRegistryException {
		try {
			ticketRegistryDao.addTicket(ticket);
		} catch(Exception e) {
			throw new TicketRegistryException(e);
		}
	}
	
	@Override
	protected Ticket getTicket_(String ticketId) throws TicketRegistryException {
		try {
			return ticketRegistryDao.getTicket(ticketId);
		} catch(Exception e) {
			throw new TicketRegistryException(e);
		}
	}
	
	@Override
	public boolean deleteTicket(String ticketId) throws TicketRegistryException {
		try {
			return ticketRegistryDao.deleteTicket(ticketId);
		} catch(Exception e) {
			throw new TicketRegistryException(e);
		}
	}


	@Override
	public Iterator<Ticket> getTickets_() throws TicketRegistryException {
		try {
			return ticketRegistryDao.getTickets();
		} catch(Exception ex) {
			throw new TicketRegistryException(ex);
		}
	}

	public <T extends Ticket> void removeAllTicketsWithIndexValue(String index, Optional<Class<T>> ticketClass, Optional<String> preserveTicketId) throws TicketRegistryException {
		try {
			// Tickets of another class, and the ticket with the preserved id, are skipped, as in
			// the in-memory registry.
			List<Ticket> ticketsToRemove = ticketRegistryDao.getTicketsWithIndexValue(index);
			for (Ticket ticket: ticketsToRemove) {
				if ((ticketClass.isPresent() && !ticketClass.get().isAssignableFrom(ticket.getClass())) ||
					(preserveTicketId.isPresent() && preserveTicketId.get().equals(ticket.getId()))) {
					continue;
				}
				
				// Tickets are deleted one at a time. If one delete fails, the ones before it stay
				// deleted and the rest are left.
				ticketRegistryDao.deleteTicket(ticket.getId());
			}
		} catch(Exception e) {
			throw new TicketRegistryException(e);
		}
	}
}
