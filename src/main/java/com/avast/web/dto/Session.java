/*
 * Wraps a key-to-CacheValue map and records which keys were put or removed through it, so a caller
 * can later read the change sets from getUpdatedRows and getRemovedRows. A put moves its key into
 * the updated set and out of the removed set, and a remove does the reverse, so a key sits in at
 * most one set. Values come back through getMutationSafeReference rather than as the stored
 * objects. Once invalidateSession is called, get, remove and put throw RuntimeException, while the
 * getters keep working.
 */
package com.avast.web.dto;

import com.avast.web.cache.CacheValue;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Session {
	private final String sessionId;
	private final Map<String,CacheValue> store;
	/**
	 * Keys removed through this session; a later put of the same key moves it back into
	 * updatedRows.
	 */
	private final Set<String> removedRows = new HashSet<String>();
	private final Set<String> updatedRows = new HashSet<String>();
	private boolean invalidateSession = false;
	
	public Session(String sessionId, Map<String, CacheValue> store) {
		this.sessionId = sessionId;
		// A null store gives the session its own empty concurrent map, so it starts usable but
		// shares nothing.
		if(store == null){
			this.store = new ConcurrentHashMap<String, CacheValue>();
		} else {
			this.store = store;
		}
	}

	/**
	 * The clazz argument only fixes TValue; the cast is unchecked, so a wrong type shows up as
	 * ClassCastException where the caller assigns the result.
	 */
	@SuppressWarnings("unchecked")
	public <TValue extends CacheValue> TValue get(String key, Class<TValue> clazz){
		if(!invalidateSession){
			CacheValue value = store.get(key);
			if(value != null){
				return (TValue)value.getMutationSafeReference();
			} else {
                return null;
            }
		}else{
			throw new RuntimeException("Session invalidated");
		}
	}
	
	@SuppressWarnings("unchecked")
	public <TValue extends CacheValue> TValue remove(String key, Class<TValue> clazz){
		if(!invalidateSession){
			CacheValue value = store.remove(key);
			// The key is recorded as removed even when the store held nothing for it.
			removedRows.add(key);
			updatedRows.remove(key);
			if(value != null){
				return (TValue)value.getMutationSafeReference();
			} else {
                return null;
            }
		} else{
			throw new RuntimeException("Session invalidated.");
		}
	}

	public <TValue extends CacheValue> void put(String key, TValue value){
		if(!invalidateSession){
			store.put(key, value);
			updatedRows.add(key);
			removedRows.remove(key);
		} else{
			throw new RuntimeException("Session invalidated.");
		}
	}
	
	
	public String getSessionId() {
		return sessionId;
	}
	
	/**
	 * One-way: no method clears the flag again.
	 */
	public void invalidateSession(){
		invalidateSession = true;
	}
	
	public boolean isSessionInvalidated(){
		return invalidateSession;
	}

	public Set<String> getRemovedRows() {
		return Collections.unmodifiableSet(removedRows);
	}

	public Set<String> getUpdatedRows() {
		return Collections.unmodifiableSet(updatedRows);
	}

	/**
	 * Read-only view, so every write still has to go through put or remove and the change sets
	 * stay in step with the map.
	 */
	public Map<String,CacheValue> getStore(){
		return Collections.unmodifiableMap(store);
	}
}
