/*
 * Storage contract for Ticket objects keyed by id, with iteration over all tickets and lookup by a
 * secondary index value.
 */
package com.avast.web.dao;

import com.avast.cloudutils.cassandra.astyanax.DaoException;
import com.avast.web.ticket.Ticket;

import java.util.Iterator;
import java.util.List;

public interface TicketRegistryDao {

    Ticket getTicket(String ticketId) throws Exception;

    void addTicket(Ticket ticket) throws Exception;

    boolean deleteTicket(String ticket) throws Exception;

    Iterator<Ticket> getTickets() throws DaoException;

    /**
     * The argument is matched against the tickets' index value.
     */
    List<Ticket> getTicketsWithIndexValue(String key) throws DaoException;
}
