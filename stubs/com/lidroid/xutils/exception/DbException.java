package com.lidroid.xutils.exception;

/**
 * Stand-in for the xUtils 2 DB exception (the library is not served): a checked exception thrown by
 * the DbUtils stand-in when a database operation fails.
 */
public class DbException extends Exception {

    public DbException(String message) {
        super(message);
    }

    public DbException(Throwable cause) {
        super(cause);
    }
}
