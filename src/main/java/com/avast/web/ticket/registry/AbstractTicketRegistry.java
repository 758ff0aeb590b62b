/*
 * Base ticket registry that adds expiry handling on top of a storage backend. getTicket loads the
 * raw ticket from the subclass, lets the subclass attach an expiration policy and rejects missing
 * or expired tickets with ExpiredTicketException. It then updates the ticket's state and stores it
 * back, or deletes it if the update expired it. A daemon timer started in init runs CleanTask
 * periodically; the task walks getTickets and deletes expired entries. A static flag guarded by a
 * static lock keeps cleanup runs from overlapping.
 */
package com.avast.web.ticket.registry;

import com.avast.syringe.config.ConfigProperty;
import com.avast.web.exception.ExpiredTicketException;
import com.avast.web.exception.TicketExpirationSetException;
import com.avast.web.exception.TicketRegistryException;
import com.avast.web.ticket.Ticket;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.PostConstruct;

import me.prettyprint.cassandra.utils.Assert;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractTicketRegistry implements TicketRegistry {
	@ConfigProperty
	private int cleanerTimerSeconds;
	
	private Timer timer;
	
	/**
	 * The flag is static, so every registry instance shares it: while one registry is cleaning,
	 * the others' runs skip.
	 */
	private static Boolean cleanTaskRunning = false;
	
	private static final Object cleanTaskLock = new Object();
	
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	
	@PostConstruct
	public void init() throws Exception {
		// A daemon timer, so the cleaner never keeps the JVM from exiting.
		this.timer = new Timer(true);
		// The first run comes after 100 ms, then one every cleanerTimerSeconds * 1000 ms; for
		// example, 30 gives 30000 ms. A value of 0 or less makes schedule throw
		// IllegalArgumentException.
		this.timer.schedule(new CleanTask(), 100, this.cleanerTimerSeconds * 1000);
	}
	
	@Override
	public final <T extends Ticket> T getTicket(final String ticketId,
			final Class<T> clazz) throws TicketRegistryException,
			ExpiredTicketException {
		Assert.notNull(clazz, "clazz cannot be null");
		 
		// A null or empty id returns null instead of throwing.
		if (StringUtils.isEmpty(ticketId)) {
			return null;
		}
		
		// This call runs the expiry checks below, so a missing ticket raises
		// ExpiredTicketException before the type check.
		final Ticket ticket = getTicket(ticketId);

		// Subtypes pass, so asking for Ticket.class accepts any ticket.
		if (!clazz.isAssignableFrom(ticket.getClass())) {
			throw new ClassCastException("Ticket [" + ticket.getId() +" is of type " + ticket.getClass() + " when we were expecting " + clazz);
		}
		
		return (T) ticket;
	}
	
	@Override
	public Ticket getTicket(final String ticketId) throws TicketRegistryException, ExpiredTicketException {
		Ticket retrievedTicket = getTicket_(ticketId);
		if (retrievedTicket == null) {
			logger.debug("Ticket is missing: {}", ticketId);
			// a missing ticket is reported the same way as an expired one
			throw new ExpiredTicketException(ticketId);
		}
		
		try {
			// If the policy cannot be set, the ticket is deleted and the failure surfaces as an
			// unchecked exception.
			retrievedTicket = setTicketExpirationPolicy(retrievedTicket);
		} catch (TicketExpirationSetException ex) {
			logger.warn("Cannot set expiration to ticket.");
			deleteTicket(ticketId);
			throw new RuntimeException("Missing expiration policy: " + ex.getMessage());
		}
		
		// A null result from the policy hook counts as expired, but nothing is deleted because
		// there is no ticket object.
		if (retrievedTicket == null || retrievedTicket.isExpired()) {
			logger.debug("Ticket with ticketId: {} expired.", ticketId);			
			if (retrievedTicket != null) {
				deleteTicket(ticketId);
			}
			throw new ExpiredTicketException(ticketId);
		}
		
		// The expiry check is repeated after updateState, because the update can leave the ticket
		// expired.
		retrievedTicket.updateState();
		
		if (!retrievedTicket.isExpired()) {
			// store the updated state back in the registry
			addTicket(retrievedTicket);
		} else { // updateState causes ticket to expire
			logger.debug("Removing ticket for future use: {}", ticketId);
			deleteTicket(retrievedTicket.getId());
		}
				
		return retrievedTicket;
	}
	
	@Override
	public Iterator<Ticket> getTickets() throws TicketRegistryException {
		// If the backend returns null, this returns null too, not an empty iterator.
		final Iterator<Ticket> iterator = getTickets_();
		if (iterator == null) {
			return null;
		}
		
		return new Iterator<Ticket>() {
			@Override
			public boolean hasNext() {
				return iterator.hasNext();
			}

			@Override
			public Ticket next() {
				final Ticket ticket = iterator.next();
				// Each ticket gets its expiration policy as it is read, so expiry checks on
				// iterated tickets use it.
				return setTicketExpirationPolicy(ticket);
			}

			@Override
			public void remove() {
				iterator.remove();
			}
		};
	}
	
	protected abstract Ticket setTicketExpirationPolicy(Ticket ticket) throws TicketExpirationSetException;
	
	protected abstract Ticket getTicket_(final String ticketId) throws TicketRegistryException;
	
	protected abstract Iterator<Ticket> getTickets_() throws TicketRegistryException;
	
	/**
	 * Hook the cleaner calls just before it deletes an expired ticket; it does nothing by default.
	 */
	public void autoDeleteTicketCallback(Ticket ticket) {
		
	}
	
	class CleanTask extends TimerTask {

		@Override
		public void run() {
			// The check and the set happen under one lock, so two runs cannot both pass the flag
			// check.
			synchronized(AbstractTicketRegistry.cleanTaskLock) {
				if(AbstractTicketRegistry.cleanTaskRunning != null
						&& AbstractTicketRegistry.cleanTaskRunning) {
					logger.warn("Clean task for ticket registry is still running.");
					return;
				}
				AbstractTicketRegistry.cleanTaskRunning = true;
			}
			AbstractTicketRegistry.this.logger.debug("Beginning ticket cleanup.");
			try {
				Iterator<Ticket> ticketsInCache = getTickets();
				while (ticketsInCache.hasNext()) {
					Ticket ticket = null;
					try {
						// A ticket that fails to load stays null and is removed through the
						// iterator.
						ticket = ticketsInCache.next();
					} catch(Exception ex) {
						logger.warn("Cannot retrieve ticket.");
					}

					if(ticket == null) {
						ticketsInCache.remove();
					} else if (ticket.isExpired()) {
						logger.debug("Deleting ticket from registry: " + ticket.getId());
						autoDeleteTicketCallback(ticket);
						deleteTicket(ticket.getId());
					}
				}
			} catch(Exception ex) {
				logger.error("Error during ticket registry clean.", ex);
			}
			logger.debug("Finished clean of ticket registry.");
			// The flag is reset after every pass that set it, including failed ones.
			synchronized(cleanTaskLock) {
				cleanTaskRunning = false;
			}
		}
	}
}
