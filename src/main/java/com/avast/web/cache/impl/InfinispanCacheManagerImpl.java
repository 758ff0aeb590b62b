/*
 * Adapts an Infinispan cache, looked up by name from the injected DefaultCacheManager during init,
 * to the CacheManager contract. Values are wrapped in Optional so a key can be held with no value:
 * after createKeyEntry, exists reports true while get and remove return null, the same result as
 * for a key never stored.
 */
package com.avast.web.cache.impl;

import com.avast.syringe.config.ConfigProperty;
import com.avast.web.cache.CacheManager;
import com.google.common.base.Optional;

import javax.annotation.PostConstruct;

import org.infinispan.Cache;
import org.infinispan.manager.DefaultCacheManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InfinispanCacheManagerImpl<TKey, TValue> implements CacheManager<TKey, TValue> {

    private Cache<TKey, Optional<TValue>> cache;

    @ConfigProperty
    private String cacheName;

    @ConfigProperty
    private DefaultCacheManager defaultCacheManager;

    private static final Logger logger = LoggerFactory.getLogger(InfinispanCacheManagerImpl.class);

    public InfinispanCacheManagerImpl() {
    }

    /**
     * Runs after config injection, so cacheName and defaultCacheManager must already be set; a
     * lookup failure is logged and rethrown so startup fails.
     */
    @PostConstruct
    public void init() throws Exception {
        try {
            this.cache = defaultCacheManager.getCache(cacheName);
        } catch (Exception ex) {
            logger.error("Error during cache initialization", ex);
            throw ex;
        }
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
