/*
 * Byte-keyed row store in which each key maps to a map from byte-array column names to byte-array
 * values. Rows can be read, written, partly updated, checked or removed as a whole.
 */
package com.avast.web.dao;

import com.avast.cloudutils.cassandra.astyanax.DaoException;

import java.util.Map;
import java.util.Set;

public interface PersistentCacheDao {
    Map<byte[], byte[]> get(byte[] key) throws DaoException;

    void put(byte[] key, Map<byte[], byte[]> values) throws DaoException;

    void remove(byte[] key) throws DaoException;

    boolean existsKey(byte[] key) throws DaoException;

    void createRow(byte[] key) throws DaoException;

    public void update(byte[] key, Map<byte[], byte[]> updatedValues, Set<byte[]> removedColumns) throws DaoException;


}
