/*
 * Stores byte-keyed rows in a Cassandra column family through Astyanax, with keys, column names
 * and values as raw byte arrays. init must run first, since it resolves the configured keyspace
 * and builds the column family that every method uses. Writes build a MutationBatch passed to the
 * inherited updateQuery, and reads build a RowQuery passed to executeQuery. Both put and createRow
 * also add a one-byte marker column.
 */
package com.avast.web.dao.cass;

import com.avast.cloudutils.cassandra.astyanax.AbstractAstyanaxDaoImpl;
import com.avast.cloudutils.cassandra.astyanax.DaoException;
import com.avast.syringe.config.ConfigProperty;
import com.avast.web.dao.PersistentCacheDao;
import com.netflix.astyanax.ColumnListMutation;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.MutationBatch;
import com.netflix.astyanax.model.Column;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.query.RowQuery;
import com.netflix.astyanax.serializers.BytesArraySerializer;
import com.netflix.astyanax.util.RangeBuilder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

public class CacheDaoImpl extends AbstractAstyanaxDaoImpl implements PersistentCacheDao {

    @ConfigProperty
    private String cfName;
    @ConfigProperty
    private String keySpace;
    /**
     * Set only in init and null until then, so any call made before init throws
     * NullPointerException.
     */
    private ColumnFamily<byte[], byte[]> CF;
    private Keyspace keyspace;
    private final static byte[] emptyColumn = new byte[]{0x1};

    @PostConstruct
    public void init() throws Exception {
        keyspace = cassandraClusterProvider.getKeyspace(keySpace);
        CF = new ColumnFamily(cfName, BytesArraySerializer.get(), BytesArraySerializer.get());
    }

    @Override
    public Map<byte[], byte[]> get(byte[] key) throws DaoException {

        RowQuery<byte[], byte[]> query = keyspace.prepareQuery(CF)
                .getRow(key);

        Iterator<Column<byte[]>> columnIterator = executeQuery(query);

        Map<byte[], byte[]> resultMap = new HashMap<byte[], byte[]>();
        // A null iterator returns null rather than an empty map, so callers must check for both
        // cases.
        if (columnIterator == null) {
            return null;
        }
        while (columnIterator.hasNext()) {
            Column<byte[]> column = columnIterator.next();
            // Result keys are the column byte arrays themselves. HashMap compares arrays by
            // identity, so a lookup with a new array holding the same bytes misses.
            byte[] mapKey = column.getName();

            if (column.hasValue()) {
                byte[] mapValue = column.getByteArrayValue();
                resultMap.put(mapKey, mapValue);
            }
        }

        return resultMap;
    }

    /**
     * Entries and the marker go into one batch for this row, sent by a single updateQuery call.
     * Columns not in the map are left as they are.
     */
    @Override
    public void put(byte[] byteKey, Map<byte[], byte[]> mapValue) throws DaoException {
        MutationBatch mutation = keyspace.prepareMutationBatch();
        for (Map.Entry<byte[], byte[]> entry : mapValue.entrySet()) {
            mutation.withRow(CF, byteKey).putColumn(entry.getKey(), entry.getValue(), null);
        }
        // marker column, written even when the map is empty
        mutation.withRow(CF, byteKey).putEmptyColumn(emptyColumn);
        updateQuery(mutation);
    }

    @Override
    public void remove(byte[] byteKey) throws DaoException {
        MutationBatch mutation = keyspace.prepareMutationBatch();
        mutation.withRow(CF, byteKey).delete();
        updateQuery(mutation);
    }

    @Override
    public boolean existsKey(byte[] key) throws DaoException {
        RowQuery<byte[], byte[]> query = keyspace.prepareQuery(CF)
                .getKey(key)
                .withColumnRange(new RangeBuilder().setLimit(1).build());

        // The query asks for at most one column. The answer depends only on whether executeQuery
        // returned a non-null iterator, not on whether that iterator has columns.
        Iterator<Column<byte[]>> result = executeQuery(query);
        if (result != null) {
            return true;
        }
        return false;
    }

    @Override
    public void createRow(byte[] byteKey) throws DaoException {
        MutationBatch mutationBatch = keyspace.prepareMutationBatch();
        mutationBatch.withRow(CF, byteKey).putEmptyColumn(emptyColumn);

        updateQuery(mutationBatch);
    }

    @Override
    public void update(byte[] byteKey, Map<byte[], byte[]> updatedValues, Set<byte[]> removedColumns) throws DaoException {

        MutationBatch mutationBatch = keyspace.prepareMutationBatch();

        // Puts and deletes share one row mutation and one batch. removedColumns is a Set of
        // arrays, so duplicates are decided by identity, not by content.
        ColumnListMutation<byte[]> columnListMutation = mutationBatch.withRow(CF, byteKey);

        for (Map.Entry<byte[], byte[]> entry : updatedValues.entrySet()) {
            columnListMutation.putColumn(entry.getKey(), entry.getValue());
        }

        for (byte[] removedColumn : removedColumns) {
            columnListMutation.deleteColumn(removedColumn);
        }

        updateQuery(mutationBatch);
    }
}
