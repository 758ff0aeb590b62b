/*
 * Keeps maps of columns to CacheValue objects under a key in a CacheManager and in a store reached
 * through PersistentCacheDao, writing each change to both. Keys, column names and values cross the
 * DAO as Java-serialized byte arrays. Reads try the cache first and fall back to the store,
 * refilling the cache on a hit; with useCache false only the store is used. Maps going in and out
 * are rebuilt from mutation-safe references, so callers and the cache share no value objects.
 */
package com.avast.web.cache.impl;

import com.avast.cloudutils.cassandra.astyanax.DaoException;
import com.avast.syringe.config.ConfigProperty;
import com.avast.web.cache.CacheManager;
import com.avast.web.cache.CacheValue;
import com.avast.web.cache.PersistentWriteThroughCache;
import com.avast.web.dao.PersistentCacheDao;
import com.avast.web.exception.TicketRegistryException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersistentWriteThroughCacheImpl<TKey extends Serializable, TColumn extends Serializable, TValue extends CacheValue> implements
        PersistentWriteThroughCache<TKey, TColumn, TValue> {

    /**
     * Defaults to a process-local map; configuration may replace it. It holds copies or freshly
     * deserialized maps, never the caller's map.
     */
    @ConfigProperty(optional = true)
    private CacheManager<TKey, Map<TColumn, TValue>> cacheManager = new MapCacheManagerImpl<>();

    @ConfigProperty
    private PersistentCacheDao persistentCacheDao;

    /**
     * When false, the cache manager is neither read nor written and every method goes to the DAO
     * directly.
     */
    @ConfigProperty(optional = true)
    private boolean useCache = true;

    private static final Logger logger = LoggerFactory.getLogger(PersistentWriteThroughCacheImpl.class);

    public PersistentWriteThroughCacheImpl() {
    }

    @Override
    public void put(TKey key, Map<TColumn, TValue> value) throws TicketRegistryException {
        if (key == null) {
            throw new IllegalArgumentException("tKey is null");
        }
        if (value == null) {
            throw new IllegalArgumentException("value is null");
        }

        // Copying first means later changes to the caller's map or its values do not reach the
        // cache; a null value in the map throws a NullPointerException here.
        Map<TColumn, TValue> mutationSafeReference = createMutationSafeReference(value);

        // Add value in cache first
        logger.debug("Saving value: {}, to cache under key: {}", mutationSafeReference.toString(), key.toString());

        // The cache is written before the store, so if the DAO call fails the cache already holds
        // the new value while the exception propagates.
        if (useCache) {
            cacheManager.put(key, mutationSafeReference);
        }

        // Add value to the persistent storage
        byte[] byteKey = SerializationUtils.serialize(key);
        Map<byte[], byte[]> byteValue = serializeMap(mutationSafeReference);
        try {
            persistentCacheDao.put(byteKey, byteValue);
        } catch (DaoException e) {
            throw new TicketRegistryException(e);
        }

        logger.debug("Value stored to db under key: {}", key.toString());

    }

    @Override
    public Map<TColumn, TValue> get(TKey tKey) throws TicketRegistryException {
        if (tKey == null) {
            throw new IllegalArgumentException("key is empty");
        }
        logger.debug("Trying cache to retrieve value for: {}", tKey.toString());

        // Try cache first
        Map<TColumn, TValue> retrievedMap = null;
        // A key stored by saveKey has a key-only cache entry, which get returns as null, so such
        // keys also fall through to the store.
        if (useCache) {
            retrievedMap = cacheManager.get(tKey);
        }

        if (retrievedMap == null) {
            logger.debug("Value not found in cache. Trying cassandra for key: {}", tKey.toString());
            // Retrieve from Cassandra if not found
            byte[] byteKey;
            try {
                byteKey = SerializationUtils.serialize(tKey);
            } catch (SerializationException ex) {
                logger.error("Cannot serialize key: " + tKey.toString(), ex);
                throw new RuntimeException("Cannot serialize key.");
            }

            Map<byte[], byte[]> serializedMap;
            try {
                serializedMap = persistentCacheDao.get(byteKey);
            } catch (DaoException e) {
                throw new TicketRegistryException(e);
            }

            // An empty column map from the store counts as a missing row: the method returns null
            // and nothing is cached.
            if (serializedMap != null && !serializedMap.isEmpty()) {
                try {
                    retrievedMap = deserializeMap(serializedMap);
                } catch (SerializationException ex) {
                    logger.error("Cannot deserialize value for key: {}", tKey.toString());
                    throw new RuntimeException("Cannot deserialize value.", ex);
                }
                logger.debug("Retrieved value from db for key: {}, value: {}", tKey.toString(), retrievedMap.toString());
            } else {
                logger.debug("Value for key: {} cannot be found.", tKey.toString());
            }

            // Only rows actually found are cached, so a missing key is looked up in the store
            // again on every call.
            if (retrievedMap != null && useCache) {
                cacheManager.put(tKey, retrievedMap);
            }
        } else {
            logger.debug("Value found in cache for key: {}, value: {}", tKey.toString(), retrievedMap.toString());
        }

        // Non-null results are fresh copies, so callers can modify them without changing the
        // cached map.
        Map<TColumn, TValue> mutationSafeReference = null;
        if (retrievedMap != null) {
            mutationSafeReference = createMutationSafeReference(retrievedMap);
        }
        return mutationSafeReference;
    }

    /**
     * Removes the given key and its value from the cache and the persistent storage.
     * 
     * @param tKey
     * @return the stored value that has been removed, or null if none was stored.
     * @throws TicketRegistryException
     */
    @Override
    public Map<TColumn, TValue> remove(TKey tKey) throws TicketRegistryException {
        if (tKey == null) {
            throw new IllegalArgumentException("Key is null");
        }

        Map<TColumn, TValue> retrievedMap = null;
        if (useCache) {
            // A cached map serves as the return value and saves a store read; the entry leaves the
            // cache before the store is touched.
            retrievedMap = cacheManager.remove(tKey);
        }

        byte[] byteKey;
        try {
            byteKey = SerializationUtils.serialize(tKey);
        } catch (SerializationException ex) {
            logger.error("Cannot serialize key: " + tKey.toString(), ex);
            throw new RuntimeException("Cannot serialize key.");
        }

        if (retrievedMap == null) {
            logger.debug("Removed tKey from cache, but value is empty. for key: {}", tKey.toString());

            Map<byte[], byte[]> serializedMap;
            try {
                serializedMap = persistentCacheDao.get(byteKey);
            } catch (DaoException ex) {
                throw new TicketRegistryException(ex);
            }

            // Unlike get, an empty row is deserialized into an empty map here, so remove can
            // return an empty map where get would return null.
            if (serializedMap != null) {
                try {
                    retrievedMap = deserializeMap(serializedMap);
                } catch (SerializationException ex) {
                    logger.error("Cannot deserialize value for key: {}", tKey.toString());
                    throw new RuntimeException("Cannot deserialize value.");
                }
                logger.debug("Retrieved value from db for key: {}, value: {}", tKey.toString(), retrievedMap.toString());
            } else {
                logger.debug("Value for key: {} cannot be found.", tKey.toString());
            }
        }

        try {
            // The row is deleted whether or not a value was found; removing an unknown key just
            // returns null.
            persistentCacheDao.remove(byteKey);
        } catch (DaoException ex) {
            throw new TicketRegistryException(ex);
        }

        Map<TColumn, TValue> mutationSafeReference = null;
        if (retrievedMap != null) {
            mutationSafeReference = createMutationSafeReference(retrievedMap);
        }

        return mutationSafeReference;
    }

    @Override
    public boolean keyExists(TKey key) throws TicketRegistryException {
        if (key == null) {
            throw new IllegalArgumentException("Key is null.");
        }
        logger.debug("Testing key: {} if exists.", key);

        // A cache hit, including a key-only entry from saveKey, proves existence; a miss proves
        // nothing because get fills the cache lazily, so the store is asked.
        if (useCache && cacheManager.exists(key)) {
            logger.debug("Key: {} exists. Result found in cache.", key);
            return true;
        }

        try {
            boolean exists = persistentCacheDao.existsKey(SerializationUtils.serialize(key));
            logger.debug("Key: {} returned for exists: {}", key, exists);
            return exists;
        } catch (DaoException ex) {
            throw new TicketRegistryException(ex);
        }
    }

    @Override
    public void saveKey(TKey key) throws TicketRegistryException {
        if (key == null) {
            throw new IllegalArgumentException("Key is null.");
        }
        logger.debug("Creating row with key: {}", key);
        if (useCache) {
            // The absent cache value lets keyExists answer from the cache, while get still reads
            // this key from the store.
            cacheManager.createKeyEntry(key);
        }
        try {
            persistentCacheDao.createRow(SerializationUtils.serialize(key));
        } catch (DaoException ex) {
            throw new TicketRegistryException(ex);
        }
    }

    /**
     * Removes the key from the data store in Cassandra and cache.
     */
    @Override
    public void invalidateKey(TKey tKey) throws TicketRegistryException {
        if (tKey == null) {
            throw new IllegalArgumentException("Key is null");
        }
        // Same steps as remove without reading or returning the old value, so no store read
        // happens on a cache miss.
        if (useCache) {
            cacheManager.remove(tKey);
        }

        byte[] byteKey;
        try {
            byteKey = SerializationUtils.serialize(tKey);
        } catch (SerializationException ex) {
            logger.error("Cannot serialize key: " + tKey.toString(), ex);
            throw new RuntimeException("Cannot serialize key.");
        }
        try {
            persistentCacheDao.remove(byteKey);
        } catch (DaoException ex) {
            throw new TicketRegistryException(ex);
        }
    }

    @Override
    public void update(TKey key, Map<TColumn, TValue> store, Set<TColumn> removedRowNames, Set<TColumn> updatedRowNames)
            throws TicketRegistryException {
        if (key == null) {
            throw new IllegalArgumentException("Key is empty.");
        }

        if (store == null) {
            throw new IllegalArgumentException("Store is empty");
        }

        // The cache receives the whole copied store, while the DAO receives only the listed
        // changes.
        Map<TColumn, TValue> mutationSafeReference = createMutationSafeReference(store);

        if (useCache) {
            cacheManager.put(key, mutationSafeReference);
        }

        byte[] byteKey;
        try {
            byteKey = SerializationUtils.serialize(key);
        } catch (SerializationException ex) {
            logger.error("Cannot serialize key: " + key.toString(), ex);
            throw new RuntimeException("Cannot serialize key.");
        }

        // Example: store {a:1, b:2, c:3} with updatedRowNames {b, x} and removedRowNames {c}
        // writes only column b, skips x because store has no value for it, and asks the DAO to
        // delete c, while the cache holds a, b and c. Both name sets must be non-null, since they
        // are iterated.
        Map<TColumn, TValue> updatedMap = getFilteredMap(mutationSafeReference, updatedRowNames);
        Map<byte[], byte[]> updatedSerializedMap = serializeMap(updatedMap);
        try {
            persistentCacheDao.update(byteKey, updatedSerializedMap, serializeSet(removedRowNames));
        } catch (DaoException ex) {
            throw new TicketRegistryException(ex);
        }
    }

    // PRIVATE HELPERS
    private Map<TColumn, TValue> getFilteredMap(Map<TColumn, TValue> template, Set<TColumn> keys) {
        // Keeps only the template entries named in keys, dropping names that are absent or mapped
        // to null.
        Map<TColumn, TValue> result = new HashMap<>();

        for (TColumn key : keys) {
            if (template.get(key) != null) {
                result.put(key, template.get(key));
            }
        }

        return result;
    }

    private Map<TColumn, TValue> createMutationSafeReference(Map<TColumn, TValue> template) {
        // The cast to TValue is unchecked, so it relies on getMutationSafeReference returning the
        // same concrete type; a null reference makes ConcurrentHashMap throw.
        Map<TColumn, TValue> result = new ConcurrentHashMap<>();
        for (Map.Entry<TColumn, TValue> entry : template.entrySet()) {
            result.put(entry.getKey(), (TValue) entry.getValue().getMutationSafeReference());
        }
        return result;
    }

    private Map<byte[], byte[]> serializeMap(Map<TColumn, TValue> template) {
        // Byte-array keys hash and compare by identity, so lookups with a new array never match;
        // the map only pairs each serialized name with its serialized value.
        Map<byte[], byte[]> result = new HashMap<>();

        for (Map.Entry<TColumn, TValue> entry : template.entrySet()) {
            byte[] byteKey = SerializationUtils.serialize(entry.getKey());
            byte[] byteValue = SerializationUtils.serialize(entry.getValue());
            result.put(byteKey, byteValue);
        }

        return result;
    }

    private Map<TColumn, TValue> deserializeMap(Map<byte[], byte[]> template) {
        // Reverses serializeMap; corrupt bytes raise SerializationException, which get and remove
        // turn into RuntimeException.
        Map<TColumn, TValue> result = new HashMap<>();

        for (Map.Entry<byte[], byte[]> entry : template.entrySet()) {
            TColumn column = SerializationUtils.deserialize(entry.getKey());
            TValue value = SerializationUtils.deserialize(entry.getValue());
            result.put(column, value);
        }

        return result;
    }

    private <T extends Serializable> Set<byte[]> serializeSet(Set<T> set) {
        // Byte arrays in a HashSet compare by identity, so equal names are not merged.
        Set<byte[]> result = new HashSet<>();
        for (T entry : set) {
            byte[] serializedEntry = SerializationUtils.serialize(entry);
            if (serializedEntry != null) {
                result.add(serializedEntry);
            }
        }

        return result;
    }

}
