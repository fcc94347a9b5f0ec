/*
 * Checked exception extending Exception directly, so any method that throws it must declare it and
 * callers must catch or rethrow it; its constructors forward message and cause unchanged.
 */
package com.galvedex.service.exceptions;

/**
 * Exception if an operation is called for a non-existent Statement.
 */
public class NoSuchStatementException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoSuchStatementException() {
        super();
    }

    public NoSuchStatementException(String message) {
        super(message);
    }

    public NoSuchStatementException(String message, Throwable cause) {
        super(message, cause);
    }

    public NoSuchStatementException(Throwable cause) {
        super(cause);
    }

}
