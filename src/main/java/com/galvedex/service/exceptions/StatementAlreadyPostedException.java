/*
 * Exception type under BillingAdminServiceException. Its four constructors pass no arguments, a
 * message, a message with a cause, or a cause straight to the superclass constructor of the same
 * shape.
 */
package com.galvedex.service.exceptions;

public class StatementAlreadyPostedException extends BillingAdminServiceException {
    private static final long serialVersionUID = 1L;
    
    public StatementAlreadyPostedException() {
        super();
    }
    
    public StatementAlreadyPostedException(String message) {
        super(message);
    }
    
    public StatementAlreadyPostedException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public StatementAlreadyPostedException(Throwable cause) {
        super(cause);
    }
}
