package com.avast.cloudutils.cassandra.astyanax;

import com.netflix.astyanax.Keyspace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Cassandra data-access library (not published): hands out keyspaces by name.
 * A Cassandra server cannot be run here, so each keyspace is an {@link InMemoryKeyspace}, the same
 * one for the same name.
 */
public class CassandraClusterProvider {
    private final Map<String, Keyspace> keyspaces = new ConcurrentHashMap<String, Keyspace>();

    public Keyspace getKeyspace(String name) {
        Keyspace keyspace = keyspaces.get(name);
        if (keyspace == null) {
            keyspaces.putIfAbsent(name, InMemoryKeyspace.create(name));
            keyspace = keyspaces.get(name);
        }
        return keyspace;
    }
}
