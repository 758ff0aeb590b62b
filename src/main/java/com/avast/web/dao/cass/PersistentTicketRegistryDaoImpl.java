/*
 * Stores Ticket objects in a Cassandra column family through Astyanax, one row per ticket id. Each
 * row holds the Java-serialized ticket in one column and an optional index value in another. init
 * must run after configuration, to resolve the keyspace and build the column family. Both lookups
 * and the all-rows iterator find the ticket column through getTicketFromColumnList. Deleting a
 * ticket removes its whole row. Counters annotated JMXProperty track adds, gets, deletes and
 * deserialization failures.
 */
package com.avast.web.dao.cass;

import com.avast.cloudutils.cassandra.astyanax.AbstractAstyanaxDaoImpl;
import com.avast.cloudutils.cassandra.astyanax.DaoException;
import com.avast.jmx.JMXProperty;
import com.avast.jmx.MyDynamicBean;
import com.avast.syringe.config.ConfigBean;
import com.avast.syringe.config.ConfigProperty;
import com.avast.web.dao.TicketRegistryDao;
import com.avast.web.ticket.Ticket;
import com.avast.web.util.StringUtils;
import com.netflix.astyanax.ExceptionCallback;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.MutationBatch;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.model.Column;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.model.Row;
import com.netflix.astyanax.model.Rows;
import com.netflix.astyanax.query.AllRowsQuery;
import com.netflix.astyanax.query.IndexQuery;
import com.netflix.astyanax.query.RowQuery;
import com.netflix.astyanax.serializers.StringSerializer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.SerializationException;
import org.apache.commons.lang.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ConfigBean
public class PersistentTicketRegistryDaoImpl extends AbstractAstyanaxDaoImpl implements TicketRegistryDao {
    private static final Logger logger = LoggerFactory.getLogger(PersistentTicketRegistryDaoImpl.class);
    @ConfigProperty
    private String column_family;
    @ConfigProperty
    private String keySpace;
    /**
     * Row column that holds the serialized ticket. getTicketFromColumnList matches column names
     * against it with equals.
     */
    @ConfigProperty(optional = true)
    private String columnName = "ticket";
    /**
     * Column searched by getTicketsWithIndexValue. It is written only when the ticket's index
     * value passes StringUtils.hasText.
     */
    @ConfigProperty(optional = true)
    private String indexColumnName = "index";
    private ColumnFamily<String, String> CF_TICKET;
    private Keyspace keyspace;

    @JMXProperty
    private AtomicLong addTicketCnt = new AtomicLong(0);
    @JMXProperty
    private AtomicLong getTicketCnt = new AtomicLong(0);
    @JMXProperty
    private AtomicLong deleteTicketCnt = new AtomicLong(0);
    @JMXProperty
    private AtomicLong deserializationErrorCnt = new AtomicLong(0);

    public PersistentTicketRegistryDaoImpl() throws Exception {
        MyDynamicBean.exposeAndRegisterSilently(this);
    }


    @PostConstruct
    public void init() throws Exception {
        keyspace = cassandraClusterProvider.getKeyspace(keySpace);
        CF_TICKET = new ColumnFamily(column_family, StringSerializer.get(), StringSerializer.get());
    }

    @Override
    public void addTicket(Ticket ticket) throws DaoException {
        // A null ticket is logged and skipped: nothing is written and the add counter is not
        // incremented.
        if (ticket == null) {
            logger.warn("Ticket for store in pluginsCassandra is null.");
            return;
        }

        logger.debug("Storing ticket to cassandra id: {}", ticket.getId());
        MutationBatch mutation = keyspace.prepareMutationBatch();
        // The whole ticket is Java-serialized into one column. Together with the optional index
        // column, it goes in one batch for the row keyed by the ticket id.
        mutation.withRow(CF_TICKET, ticket.getId()).putColumn(columnName, SerializationUtils.serialize(ticket));
        // When hasText rejects the index value, no index column is written, and any index column
        // already on the row is kept.
        if (StringUtils.hasText(ticket.getIndexValue())) {
            mutation.withRow(CF_TICKET, ticket.getId()).putColumn(indexColumnName, ticket.getIndexValue());
        }
        // Counted before the write, so a failing updateQuery still increments the counter.
        addTicketCnt.incrementAndGet();
        updateQuery(mutation);
        logger.debug("Ticket with id: {}, stored.", ticket.getId());

    }


    @Override
    public Ticket getTicket(String ticketId) throws DaoException {
        logger.debug("Loading ticket from cassandra, ticketId: {}", ticketId);

        // Counted on every lookup, whether or not the ticket is found.
        getTicketCnt.incrementAndGet();
        RowQuery<String, String> query = keyspace.prepareQuery(CF_TICKET).getKey(ticketId);
        Iterator<Column<String>> resultIter = executeQuery(query);
        if (resultIter != null && resultIter.hasNext()) {
            return getTicketFromColumnList(resultIter);
        }
        logger.debug("Ticket with ticketId: {} not found.", ticketId);

        return null;
    }

    /**
     * Scans columns until it reaches the first one named columnName and deserializes its bytes.
     * Other columns, such as the index column, are skipped. Returns null when no such column
     * exists or when deserialization fails; a failure is also counted.
     */
    private Ticket getTicketFromColumnList(Iterator<Column<String>> columnIterator) {
        while (columnIterator.hasNext()) {
            Column<String> column = columnIterator.next();
            if (columnName.equals(column.getName())) {
                try {
                    Ticket ticket = (Ticket) SerializationUtils.deserialize(column.getByteArrayValue());
                    return ticket;
                } catch (SerializationException ex) {
                    logger.warn("Cannot deserialize ticket from cassandra: {}", ex.getMessage());
                    logger.debug("ST: ", ex);
                    deserializationErrorCnt.incrementAndGet();
                    return null;
                }
            }
        }
        logger.warn("List of columns contained wrong columnNames.");
        return null;
    }

    @Override
    public boolean deleteTicket(String ticketId) throws DaoException {
        // Counted on every call. The whole row is deleted, index column included, and true is
        // returned whatever the row held.
        deleteTicketCnt.incrementAndGet();
        logger.debug("Deleting ticket from pluginCassandra store, ticketId: {}", ticketId);
        MutationBatch mutation = keyspace.prepareMutationBatch();
        mutation.withRow(CF_TICKET, ticketId).delete();
        updateQuery(mutation);
        logger.debug("Ticket with ticketId: {} deleted.", ticketId);

        return true;
    }

    @Override
    public List<Ticket> getTicketsWithIndexValue(String indexValue) throws DaoException {
        // Matches rows whose indexColumnName column equals indexValue exactly.
        IndexQuery<String, String> query = keyspace.prepareQuery(CF_TICKET)
                .searchWithIndex()
                .addExpression()
                .whereColumn(indexColumnName)
                .equals()
                .value(indexValue);

        // A null result or a null iterator gives an empty list.
        Rows<String, String> result = execute(query, true);
        List<Ticket> resultList = new ArrayList<Ticket>();
        if (result != null) {
            Iterator<Row<String, String>> iterator = result.iterator();
            if (iterator != null) {
                while (iterator.hasNext()) {
                    // A row whose ticket cannot be read adds a null entry, so the list can contain
                    // nulls.
                    resultList.add(getTicketFromColumnList(iterator.next().getColumns().iterator()));
                }
            }
        }
        return resultList;
    }

    @Override
    public Iterator<Ticket> getTickets() throws DaoException {
        // Pages through all rows, 100 at a time. On a ConnectionException, the callback logs the
        // error, sleeps one second and returns true, which asks Astyanax to retry.
        AllRowsQuery<String, String> query = keyspace.prepareQuery(CF_TICKET)
                .getAllRows()
                .setRowLimit(100)
                .setExceptionCallback(new ExceptionCallback() {
                    public boolean onException(ConnectionException e) {
                        try {
                            logger.warn("ConnectionException during getTickets:", e);
                            Thread.sleep(1000);
                            return true;
                        } catch (InterruptedException ex) {
                            logger.error("Waiting in connection exception interrupted.");
                            // An interrupt during the wait ends the scan with a RuntimeException.
                            throw new RuntimeException();
                        }
                    }
                });

        Rows<String, String> result = execute(query, true);

        final Iterator<Row<String, String>> iterator = result.iterator();

        // The returned iterator walks the paged rows lazily. next may yield null for an unreadable
        // row, and remove deletes the row most recently returned by next.
        return new Iterator<Ticket>() {
            private Row<String, String> currentRow = null;

            public boolean hasNext() {
                return iterator.hasNext();
            }

            public Ticket next() {
                Row<String, String> row = iterator.next();
                currentRow = row;
                Ticket ticket = getTicketFromColumnList(row.getColumns().iterator());
                return ticket;
            }

            // Needs a prior call to next, since currentRow starts as null. Failures are wrapped in
            // RuntimeException because Iterator.remove cannot throw checked exceptions.
            public void remove() {
                try {
                    deleteTicket(currentRow.getKey());
                } catch (Exception ex) {
                    logger.error("Error during remove of ticket.", ex);
                    throw new RuntimeException(ex);
                }
            }
        };

    }

}
