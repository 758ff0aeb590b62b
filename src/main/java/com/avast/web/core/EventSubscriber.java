/*
 * Keeps handlers in insertion order, with duplicates allowed, and lets subclasses broadcast one
 * event to them while holding the subscriber's lock.
 */
package com.avast.web.core;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;

public abstract class EventSubscriber<T extends EventObject> {
    private final List<EventHandler<T>> handlers = Lists.newLinkedList();

    public synchronized void add(EventHandler<T> handler) {
        handlers.add(handler);
    }

    public synchronized void remove(EventHandler<T> handler) {
        handlers.remove(handler);
    }

    public synchronized void removeAll() {
        handlers.clear();
    }

    /**
     * A throwing handler stops the handlers after it. A handler that calls add or remove on this
     * subscriber can trigger ConcurrentModificationException.
     */
    protected synchronized void invokeInternal(T obj) {
        for(EventHandler<T> handler : handlers) {
            handler.handle(obj);
        }
    }
}
