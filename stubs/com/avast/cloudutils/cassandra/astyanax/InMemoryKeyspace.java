package com.avast.cloudutils.cassandra.astyanax;

import com.netflix.astyanax.ColumnListMutation;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.MutationBatch;
import com.netflix.astyanax.connectionpool.OperationResult;
import com.netflix.astyanax.model.ByteBufferRange;
import com.netflix.astyanax.model.Column;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.model.ColumnList;
import com.netflix.astyanax.model.Row;
import com.netflix.astyanax.model.Rows;
import com.netflix.astyanax.query.AllRowsQuery;
import com.netflix.astyanax.query.ColumnFamilyQuery;
import com.netflix.astyanax.query.IndexColumnExpression;
import com.netflix.astyanax.query.IndexOperationExpression;
import com.netflix.astyanax.query.IndexQuery;
import com.netflix.astyanax.query.IndexValueExpression;
import com.netflix.astyanax.query.RowQuery;
import com.netflix.astyanax.serializers.StringSerializer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * Stand-in for the Cassandra server, which cannot be run here: a keyspace kept in memory that
 * answers the Astyanax calls the project's DAOs make, and throws UnsupportedOperationException
 * for any other. Rows are kept per column family by key bytes, their columns by name bytes in
 * name order, as the column family's serializers make them. A row without columns does not
 * exist, and an empty column has no value, as in Cassandra.
 */
public final class InMemoryKeyspace {

    private interface Handler {
        Object handle(Object self, String method, Object[] args);
    }

    private final Map<String, NavigableMap<byte[], NavigableMap<byte[], byte[]>>> columnFamilies =
            new HashMap<String, NavigableMap<byte[], NavigableMap<byte[], byte[]>>>();

    private InMemoryKeyspace() {
    }

    public static Keyspace create(final String name) {
        final InMemoryKeyspace store = new InMemoryKeyspace();
        return proxy((self, method, args) -> {
            switch (method) {
                case "getKeyspaceName":
                    return name;
                case "prepareQuery":
                    return store.query((ColumnFamily<?, ?>) args[0]);
                case "prepareMutationBatch":
                    return store.mutationBatch();
                default:
                    throw unsupported(method);
            }
        }, Keyspace.class);
    }

    private ColumnFamilyQuery<?, ?> query(final ColumnFamily<?, ?> cf) {
        return proxy((self, method, args) -> {
            switch (method) {
                case "getKey":
                case "getRow":
                    return rowQuery(cf, args[0]);
                case "searchWithIndex":
                    return indexQuery(cf);
                case "getAllRows":
                    return allRowsQuery(cf);
                default:
                    throw unsupported(method);
            }
        }, ColumnFamilyQuery.class);
    }

    private RowQuery<?, ?> rowQuery(final ColumnFamily<?, ?> cf, final Object key) {
        final int[] limit = {Integer.MAX_VALUE};
        return proxy((self, method, args) -> {
            switch (method) {
                case "withColumnRange":
                    // Only the range's limit is kept. Its start, end and reversed flag are
                    // ignored, so the columns always come from the first name in ascending order,
                    // whereas Cassandra returns just the requested range in the requested
                    // direction.
                    limit[0] = ((ByteBufferRange) args[0]).getLimit();
                    return self;
                case "execute":
                    NavigableMap<byte[], byte[]> row = snapshot(cf).get(keyBytes(cf, key));
                    return result(columnList(cf, row == null ? new TreeMap<byte[], byte[]>() : row, limit[0]));
                default:
                    throw unsupported(method);
            }
        }, RowQuery.class);
    }

    /**
     * One object for the whole searchWithIndex().addExpression().whereColumn(c).equals().value(v)
     * chain; only the equality expression is served.
     */
    private IndexQuery<?, ?> indexQuery(final ColumnFamily<?, ?> cf) {
        final Object[] expression = new Object[2];
        return proxy((self, method, args) -> {
            switch (method) {
                case "addExpression":
                case "equals":
                    return self;
                case "whereColumn":
                    expression[0] = args[0];
                    return self;
                case "value":
                    expression[1] = args[0];
                    return self;
                case "execute":
                    byte[] column = columnBytes(cf, expression[0]);
                    byte[] value = valueBytes(expression[1]);
                    NavigableMap<byte[], NavigableMap<byte[], byte[]>> rows = snapshot(cf);
                    // Every row is scanned and matched on the raw value bytes, whether or not the
                    // column has a secondary index. Cassandra rejects an index query that has no
                    // equality expression on an indexed column.
                    rows.values().removeIf(row -> !Arrays.equals(row.get(column), value));
                    return result(rows(cf, rows));
                default:
                    throw unsupported(method);
            }
        }, IndexQuery.class, IndexColumnExpression.class, IndexOperationExpression.class, IndexValueExpression.class);
    }

    /**
     * Every row at once: the row limit only sizes the pages a server would send, and the exception
     * callback is never needed without a connection.
     */
    private AllRowsQuery<?, ?> allRowsQuery(final ColumnFamily<?, ?> cf) {
        return proxy((self, method, args) -> {
            switch (method) {
                case "setRowLimit":
                case "setExceptionCallback":
                    return self;
                case "execute":
                    return result(rows(cf, snapshot(cf)));
                default:
                    throw unsupported(method);
            }
        }, AllRowsQuery.class);
    }

    /**
     * The batch's mutations are applied together when it is executed.
     */
    private MutationBatch mutationBatch() {
        final List<Runnable> mutations = new ArrayList<Runnable>();
        return proxy((self, method, args) -> {
            switch (method) {
                case "withRow":
                    return columnListMutation(mutations, (ColumnFamily<?, ?>) args[0], args[1]);
                case "execute":
                    synchronized (columnFamilies) {
                        for (Runnable mutation : mutations) {
                            mutation.run();
                        }
                        mutations.clear();
                    }
                    return result(null);
                default:
                    throw unsupported(method);
            }
        }, MutationBatch.class);
    }

    private ColumnListMutation<?> columnListMutation(final List<Runnable> mutations, final ColumnFamily<?, ?> cf, Object key) {
        final byte[] rowKey = keyBytes(cf, key);
        final NavigableMap<byte[], NavigableMap<byte[], byte[]>> rows = rows(cf.getName());
        return proxy((self, method, args) -> {
            switch (method) {
                case "putColumn":
                case "putEmptyColumn":
                    byte[] name = columnBytes(cf, args[0]);
                    // The TTL argument that Astyanax's putColumn overloads take is ignored, so
                    // stored columns never expire, unlike in Cassandra. No timestamps are kept
                    // either: mutations take effect in the order they were added to the batch, not
                    // by timestamp as Cassandra resolves them.
                    byte[] value = method.equals("putColumn") ? valueBytes(args[1]) : new byte[0];
                    mutations.add(() -> rows.computeIfAbsent(rowKey, k -> unsignedMap()).put(name, value));
                    return self;
                case "deleteColumn":
                    byte[] deleted = columnBytes(cf, args[0]);
                    mutations.add(() -> {
                        NavigableMap<byte[], byte[]> row = rows.get(rowKey);
                        if (row != null && row.remove(deleted) != null && row.isEmpty()) {
                            rows.remove(rowKey);
                        }
                    });
                    return self;
                case "delete":
                    mutations.add(() -> rows.remove(rowKey));
                    return self;
                default:
                    throw unsupported(method);
            }
        }, ColumnListMutation.class);
    }

    private NavigableMap<byte[], NavigableMap<byte[], byte[]>> rows(String columnFamily) {
        synchronized (columnFamilies) {
            return columnFamilies.computeIfAbsent(columnFamily, k -> unsignedMap());
        }
    }

    /**
     * A copy of the column family's rows, so that readers never see a later write.
     */
    private NavigableMap<byte[], NavigableMap<byte[], byte[]>> snapshot(ColumnFamily<?, ?> cf) {
        synchronized (columnFamilies) {
            NavigableMap<byte[], NavigableMap<byte[], byte[]>> copy = unsignedMap();
            for (Map.Entry<byte[], NavigableMap<byte[], byte[]>> row : rows(cf.getName()).entrySet()) {
                NavigableMap<byte[], byte[]> columns = unsignedMap();
                columns.putAll(row.getValue());
                copy.put(row.getKey(), columns);
            }
            return copy;
        }
    }

    /**
     * Row keys and column names sort as unsigned bytes of their serialized form. Cassandra sorts
     * columns by the column family's comparator, which differs for types such as signed longs, and
     * orders rows by the partitioner's token rather than by key unless the partitioner is
     * byte-ordered.
     */
    private static <V> NavigableMap<byte[], V> unsignedMap() {
        return new TreeMap<byte[], V>(Arrays::compareUnsigned);
    }

    @SuppressWarnings("unchecked")
    private static byte[] keyBytes(ColumnFamily<?, ?> cf, Object key) {
        return ((ColumnFamily<Object, ?>) cf).getKeySerializer().toBytes(key);
    }

    @SuppressWarnings("unchecked")
    private static byte[] columnBytes(ColumnFamily<?, ?> cf, Object name) {
        return ((ColumnFamily<?, Object>) cf).getColumnSerializer().toBytes(name);
    }

    private static byte[] valueBytes(Object value) {
        if (value instanceof byte[]) {
            return (byte[]) value;
        }
        if (value instanceof String) {
            return StringSerializer.get().toBytes((String) value);
        }
        // Only byte arrays and strings are stored. Astyanax's putColumn overloads also take
        // numbers, booleans, dates and UUIDs and serialize them.
        throw new UnsupportedOperationException("Values of " + value.getClass() + " are not supported by the in-memory keyspace.");
    }

    private static Rows<?, ?> rows(final ColumnFamily<?, ?> cf, NavigableMap<byte[], NavigableMap<byte[], byte[]>> rows) {
        List<Row<?, ?>> list = new ArrayList<Row<?, ?>>();
        for (final Map.Entry<byte[], NavigableMap<byte[], byte[]>> row : rows.entrySet()) {
            list.add(proxy((self, method, args) -> {
                switch (method) {
                    case "getKey":
                        return cf.getKeySerializer().fromBytes(row.getKey());
                    case "getColumns":
                        return columnList(cf, row.getValue(), Integer.MAX_VALUE);
                    default:
                        throw unsupported(method);
                }
            }, Row.class));
        }
        return listProxy(list, Rows.class);
    }

    private static ColumnList<?> columnList(final ColumnFamily<?, ?> cf, NavigableMap<byte[], byte[]> row, int limit) {
        List<Column<?>> columns = new ArrayList<Column<?>>();
        for (final Map.Entry<byte[], byte[]> column : row.entrySet()) {
            if (columns.size() == limit) {
                break;
            }
            columns.add(proxy((self, method, args) -> {
                switch (method) {
                    case "getName":
                        return cf.getColumnSerializer().fromBytes(column.getKey());
                    case "hasValue":
                        return column.getValue().length > 0;
                    case "getByteArrayValue":
                        return column.getValue();
                    case "getStringValue":
                        return StringSerializer.get().fromBytes(column.getValue());
                    default:
                        throw unsupported(method);
                }
            }, Column.class));
        }
        return listProxy(columns, ColumnList.class);
    }

    /**
     * Rows and column lists: iterable lists of their items.
     */
    private static <T> T listProxy(final List<?> items, Class<T> type) {
        return proxy((self, method, args) -> {
            switch (method) {
                case "iterator":
                    return items.iterator();
                case "size":
                    return items.size();
                case "isEmpty":
                    return items.isEmpty();
                default:
                    throw unsupported(method);
            }
        }, type);
    }

    private static OperationResult<?> result(final Object value) {
        return proxy((self, method, args) -> {
            if (method.equals("getResult")) {
                return value;
            }
            throw unsupported(method);
        }, OperationResult.class);
    }

    private static UnsupportedOperationException unsupported(String method) {
        return new UnsupportedOperationException(method + " is not supported by the in-memory keyspace.");
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(final Handler handler, Class<T> type, Class<?>... moreTypes) {
        Class<?>[] types = new Class<?>[moreTypes.length + 1];
        types[0] = type;
        System.arraycopy(moreTypes, 0, types, 1, moreTypes.length);
        return (T) Proxy.newProxyInstance(InMemoryKeyspace.class.getClassLoader(), types, (self, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        return self == args[0];
                    case "hashCode":
                        return System.identityHashCode(self);
                    default:
                        return type.getSimpleName() + " of the in-memory keyspace";
                }
            }
            return handler.handle(self, method.getName(), args == null ? new Object[0] : args);
        });
    }
}
