package com.avast.cloudutils.cassandra.astyanax;

/**
 * Stand-in for the Cassandra data-access library (not published): a failed Cassandra operation.
 */
public class DaoException extends Exception {
    public DaoException(String message, Throwable cause) {
        super(message, cause);
    }
}
