package com.avast.web.cache;

import java.io.Serializable;

/**
 * Can be stored in the cache. Has to be able to return a mutation safe reference to its contents,
 * so that the cached copy is not affected by later changes of the original object.
 */
public interface CacheValue extends Serializable {

    /**
     * Returns a copy that later changes to this object cannot reach.
     */
    CacheValue getMutationSafeReference();
}
