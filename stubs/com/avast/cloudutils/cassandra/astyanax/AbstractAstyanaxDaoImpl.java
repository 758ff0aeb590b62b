package com.avast.cloudutils.cassandra.astyanax;

import com.avast.syringe.config.ConfigProperty;
import com.netflix.astyanax.Execution;
import com.netflix.astyanax.MutationBatch;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.model.Column;
import com.netflix.astyanax.model.ColumnList;
import com.netflix.astyanax.query.RowQuery;

import java.util.Iterator;

/**
 * Stand-in for the Cassandra data-access library (not published): the base of the DAOs, running
 * Astyanax queries and turning their failures into DaoException.
 */
public abstract class AbstractAstyanaxDaoImpl {

    @ConfigProperty
    protected CassandraClusterProvider cassandraClusterProvider;

    /**
     * The row's columns, or null when the row is missing or has no columns.
     */
    protected <K, C> Iterator<Column<C>> executeQuery(RowQuery<K, C> query) throws DaoException {
        ColumnList<C> columns = execute(query, true);
        if (columns == null || columns.isEmpty()) {
            return null;
        }
        return columns.iterator();
    }

    protected void updateQuery(MutationBatch mutationBatch) throws DaoException {
        execute(mutationBatch, false);
    }

    protected <R> R execute(Execution<R> query, boolean read) throws DaoException {
        try {
            return query.execute().getResult();
        } catch (ConnectionException e) {
            throw new DaoException(read ? "Cassandra read failed." : "Cassandra write failed.", e);
        }
    }
}
