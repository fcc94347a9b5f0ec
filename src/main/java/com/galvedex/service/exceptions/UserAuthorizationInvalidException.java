/*
 * Unchecked exception extending RuntimeException, so it needs no throws clause. Its four
 * constructors forward the message and cause directly to RuntimeException.
 */
package com.galvedex.service.exceptions;

public class UserAuthorizationInvalidException extends RuntimeException {
    public UserAuthorizationInvalidException() {
        super();
    }
    
    public UserAuthorizationInvalidException(String message) {
        super(message);
    }
    
    public UserAuthorizationInvalidException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public UserAuthorizationInvalidException(Throwable cause) {
        super(cause);
    }

}
