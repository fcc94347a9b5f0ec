package com.galvedex.file.io;

/**
 * Thrown by {@link Record#parse(char[])} when a line cannot be built into a record.
 */
public class ParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so its stack trace is not lost.
     */
    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
