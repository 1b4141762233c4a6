// Stand-in for xUtils' DbException (outside code, not served): a database error from DbUtils.
package com.lidroid.xutils.db;

public class DbException extends Exception {

    private static final long serialVersionUID = 1L;

    public DbException(String message) {
        super(message);
    }

    public DbException(Throwable cause) {
        super(cause);
    }

    public DbException(String message, Throwable cause) {
        super(message, cause);
    }
}
