package com.avast.web.cache;

import com.avast.web.exception.TicketRegistryException;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * Keeps a map of columns per key in a cache and writes each change through to persistent storage.
 */
public interface PersistentWriteThroughCache<TKey extends Serializable, TColumn extends Serializable, TValue extends CacheValue> {
    /**
     * Replaces the whole stored column map of the key.
     */
    void put(TKey key, Map<TColumn, TValue> value) throws TicketRegistryException;

    /**
     * Returns null when nothing is stored for the key.
     */
    Map<TColumn, TValue> get(TKey key) throws TicketRegistryException;

    /**
     * Removes the given key and its value from the cache and the persistent storage.
     * 
     * @param key
     * @return the stored value that has been removed, or null if none was stored.
     * @throws TicketRegistryException
     */
    Map<TColumn, TValue> remove(TKey key) throws TicketRegistryException;

    /**
     * True if the key is cached or present in persistent storage.
     */
    boolean keyExists(TKey key) throws TicketRegistryException;

    /**
     * Stores the key with no columns, so keyExists reports it.
     */
    void saveKey(TKey key) throws TicketRegistryException;

    /**
     * Removes the key from the persistent storage and from the cache.
     */
    void invalidateKey(TKey key) throws TicketRegistryException;

    /**
     * Writes only the columns in updatedRowNames and deletes those in removedRowNames, while the
     * cache takes the full store.
     */
    void update(TKey key, Map<TColumn, TValue> store, Set<TColumn> removedRowNames, Set<TColumn> updatedRowNames) throws TicketRegistryException;
}
