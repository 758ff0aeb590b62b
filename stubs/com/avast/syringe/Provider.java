package com.avast.syringe;

/**
 * Stand-in for the DI container's provider type (the container is not published): a bean that
 * hands out instances it makes itself.
 */
public interface Provider<T> {
    T getInstance() throws Exception;
}
