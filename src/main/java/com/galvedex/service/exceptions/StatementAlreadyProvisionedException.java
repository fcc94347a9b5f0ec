/*
 * Exception type under BillingAdminServiceException that adds no state and forwards each argument
 * combination unchanged to the superclass.
 */
package com.galvedex.service.exceptions;

public class StatementAlreadyProvisionedException extends BillingAdminServiceException {
    /**
     * Declared explicitly so that Java serialization does not compute its own identifier for the
     * class.
     */
    private static final long serialVersionUID = 1L;
    
    public StatementAlreadyProvisionedException() {
        super();
    }
    
    public StatementAlreadyProvisionedException(String message) {
        super(message);
    }
    
    public StatementAlreadyProvisionedException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public StatementAlreadyProvisionedException(Throwable cause) {
        super(cause);
    }

}
