/*
 * Exception type under BillingAdminServiceException with no extra state. Its four constructors
 * pass each message and cause combination straight to the matching superclass constructor.
 */
package com.galvedex.service.exceptions;

public class UserAlreadyInitializedException extends BillingAdminServiceException{
    private static final long serialVersionUID = 1L;

    public UserAlreadyInitializedException() {
        super();
    }
    
    public UserAlreadyInitializedException(String message) {
        super(message);
    }
    
    public UserAlreadyInitializedException(String message, Throwable cause) {
            super(message, cause);
    }
    
    public UserAlreadyInitializedException(Throwable cause) {
        super(cause);
    }

}
