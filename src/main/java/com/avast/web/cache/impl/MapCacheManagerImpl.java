/*
 * Keeps CacheManager entries in an in-process ConcurrentHashMap with the same Optional wrapping as
 * the Infinispan variant: createKeyEntry stores an absent value, so exists is true while get
 * returns null.
 */
package com.avast.web.cache.impl;

import com.avast.web.cache.CacheManager;
import com.google.common.base.Optional;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapCacheManagerImpl<TKey, TValue> implements CacheManager<TKey, TValue> {

    /**
     * ConcurrentHashMap rejects null keys with a NullPointerException; null values cannot occur
     * because put refuses them and key-only entries hold an absent Optional.
     */
    private Map<TKey, Optional<TValue>> cache = new ConcurrentHashMap<>();

    private static final Logger logger = LoggerFactory.getLogger(MapCacheManagerImpl.class);

    public MapCacheManagerImpl() {
    }

    @Override
    public void put(TKey key, TValue value) {
        if (value == null) {
            throw new IllegalArgumentException();
        }
        cache.put(key, Optional.of(value));
    }

    @Override
    public TValue get(TKey key) {
        Optional<TValue> result = cache.get(key);
        if (result != null) {
            return result.orNull();
        }
        return null;
    }

    @Override
    public TValue remove(TKey key) {
        Optional<TValue> result = cache.remove(key);
        if (result != null) {
            return result.orNull();
        }
        return null;
    }

    @Override
    public boolean exists(TKey key) {
        return cache.containsKey(key);
    }

    @Override
    public void createKeyEntry(TKey o) {
        cache.put(o, Optional.<TValue> absent());
    }
}
