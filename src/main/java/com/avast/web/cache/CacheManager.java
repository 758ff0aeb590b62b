package com.avast.web.cache;

/**
 * Key-value cache contract. A key may be stored with no value (see createKeyEntry), so exists can
 * be true while get returns null. Callers cannot tell such a key apart from a missing one by get
 * or remove alone.
 */
public interface CacheManager<TKey, TValue> {
    /**
     * Inserts the key value entry into the cache
     *
     * @param tKey
     *            Cache key
     * @param tValue
     *            Cache value
     */
    void put(TKey tKey, TValue tValue);

    /**
     * Returns the tValue for the given key
     *
     * @param tKey
     *            Cache tKey
     * @return TValue
     */
    TValue get(TKey tKey);

    /**
     * Removes the entry from the cache
     *
     * @param tKey
     *            Cache tKey
     * @return Removed tValue or null if no such entry exists for the given tKey
     */
    TValue remove(TKey tKey);

    /**
     * Tests if the given entry tKey exists among the cache keys
     *
     * @param tKey
     *            Cache tKey
     * @return true if the key exists, false otherwise
     */
    boolean exists(TKey tKey);

    /**
     * Saves a tKey: null entry to the cache
     *
     * @param o
     *            Cache tKey
     */
    void createKeyEntry(TKey o);
}
