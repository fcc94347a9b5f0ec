/*
 * JobException subtype offering all four standard constructor forms, each forwarding unchanged to
 * the parent.
 */
package com.galvedex.service.exceptions;

/**
 * Exception for posting account statements.
 */
public class PostAccountStatementException extends JobException {
    
    /**
     * A fixed value means a recompiled class still accepts earlier serialized instances instead of
     * rejecting them over a computed version mismatch.
     */
    private static final long serialVersionUID = 1L;

    public PostAccountStatementException() {
        super();
    }

    public PostAccountStatementException(String message) {
        super(message);
    }

    public PostAccountStatementException(String message, Throwable cause) {
        super(message, cause);
    }

    public PostAccountStatementException(Throwable cause) {
        super(cause);
    }
}
