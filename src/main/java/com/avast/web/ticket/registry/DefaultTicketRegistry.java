/*
 * In-memory ticket registry built on two concurrent maps: tickets by id, and sets of tickets
 * grouped by index value. addTicket writes to both maps and deleteTicket removes from both, while
 * lookups and iteration read only the id map. removeAllTicketsWithIndexValue uses the index to
 * remove a whole group. Subclasses still supply setTicketExpirationPolicy.
 */
package com.avast.web.ticket.registry;

import com.avast.web.exception.TicketRegistryException;
import com.avast.web.ticket.Ticket;
import com.google.common.base.Optional;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import me.prettyprint.cassandra.utils.Assert;

import org.infinispan.util.concurrent.ConcurrentHashSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DefaultTicketRegistry extends AbstractTicketRegistry {

	private final Map<String, Ticket> cache;
	
	private final Map<String, Set<Ticket>> indexCache;
	
	/**
	 * This static logger hides the inherited instance logger, so code in this class logs under
	 * DefaultTicketRegistry.
	 */
	private static final Logger logger = LoggerFactory.getLogger(DefaultTicketRegistry.class);

	public DefaultTicketRegistry() {
		this.cache = new ConcurrentHashMap<String, Ticket>();
		this.indexCache = new ConcurrentHashMap<String, Set<Ticket>>();
	}

	/**
	 * Both maps use the same sizing parameters.
	 */
	public DefaultTicketRegistry(final int initialCapacity, final float loadFactor, final int concurrencyLevel) {
		this.cache = new ConcurrentHashMap<String, Ticket>(initialCapacity, loadFactor, concurrencyLevel);
		this.indexCache = new ConcurrentHashMap<String, Set<Ticket>>(initialCapacity, loadFactor, concurrencyLevel);
	}

	public void addTicket(final Ticket ticket) {
		Assert.notNull(ticket, "ticket cannot be null");

		if (logger.isDebugEnabled()) {
			logger.debug("Added ticket [" + ticket.getId() + "]");
		}
		
		// A ticket with an existing id replaces the earlier one in the id map. The earlier object
		// stays in its index set unless it equals the new ticket.
		cache.put(ticket.getId(), ticket);
		
		// putIfAbsent is atomic, so two concurrent adds with a new index value share one set.
		Set<Ticket> indexedTickets = indexCache.get(ticket.getIndexValue());
        if (indexedTickets == null) {
            indexedTickets = new ConcurrentHashSet<Ticket>();
            Set<Ticket> existing = indexCache.putIfAbsent(ticket.getIndexValue(), indexedTickets);
            if (existing != null) {
                indexedTickets = existing;
            }
        }
        indexedTickets.add(ticket);
	}

	@Override
	protected Ticket getTicket_(final String ticketId) {
		// A null id returns null here; ConcurrentHashMap.get would throw NullPointerException on a
		// null key.
		if (ticketId == null) {
			return null;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Attempting to retrieve ticket [" + ticketId + "]");
		}
		
		final Ticket ticket = cache.get(ticketId);
		
		if (ticket!= null) {
			logger.debug("Ticket [" + ticketId + "] found in registry.");
		}
		
		return ticket;
	}

	public boolean deleteTicket(final String ticketId) {
		// A null id returns false for the same reason, since ConcurrentHashMap rejects null keys.
		if (ticketId == null) {
			return false;
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("Removing ticket [" + ticketId + "] from registry");
		}
		// Removes the ticket from the main map and from its index set.
		Ticket removed = cache.remove(ticketId);
		if (removed != null) {
			// The index set stays in indexCache even when this removal leaves it empty.
			Set<Ticket> indexedTickets = indexCache.get(removed.getIndexValue());
			if (indexedTickets != null) {
				indexedTickets.remove(removed);
			}
		}
		return removed != null;
	}

	
	public Iterator<Ticket> getTickets_() {
		// Read-only live view of the stored tickets. Iteration is weakly consistent: it may or may
		// not see concurrent changes, and it does not throw ConcurrentModificationException.
		final Collection<Ticket> coll = Collections.unmodifiableCollection(cache.values());

		return coll.iterator();
	}
	
	/**
	 * Tickets that are skipped stay in the main map and in the index; the index entry is dropped
	 * once no ticket is left under it.
	 */
	public <T extends Ticket> void removeAllTicketsWithIndexValue(String index, Optional<Class<T>> ticketClass, Optional<String> preserveTicketId) throws TicketRegistryException {
		Set<Ticket> indexSet = indexCache.get(index);
		if (indexSet != null) {
			for (Ticket ticket: indexSet) {
				if ((ticketClass.isPresent() && !ticketClass.get().isAssignableFrom(ticket.getClass())) ||
					(preserveTicketId.isPresent() && preserveTicketId.get().equals(ticket.getId()))) {
					continue;
				}
				
				// Example: with ticketClass present and preserveTicketId "x", a matching-class
				// ticket with id "x" is kept, and so is any ticket of another class.
				cache.remove(ticket.getId());
				indexSet.remove(ticket);
			}
		}
		
		// The two-argument remove drops the key only while its set equals an empty set, so a group
		// that still holds kept tickets stays indexed.
		indexCache.remove(index, Collections.<Ticket>emptySet());
	}
}
