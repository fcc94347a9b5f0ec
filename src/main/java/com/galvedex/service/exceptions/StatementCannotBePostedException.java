/*
 * Exception type under BillingAdminServiceException that holds no fields beyond the inherited
 * ones. Each of its four constructors only calls the matching superclass constructor.
 */
package com.galvedex.service.exceptions;

public class StatementCannotBePostedException extends BillingAdminServiceException{
    private static final long serialVersionUID = 1L;
    
    public StatementCannotBePostedException() {
        super();
    }
    
    public StatementCannotBePostedException(String message) {
        super(message);
    }
    
    public StatementCannotBePostedException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public StatementCannotBePostedException(Throwable cause) {
        super(cause);
    }
}
