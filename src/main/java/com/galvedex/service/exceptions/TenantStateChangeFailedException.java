/*
 * Unchecked exception that extends RuntimeException directly, so callers need no throws clause.
 * Its constructors forward the message and cause untouched.
 */
package com.galvedex.service.exceptions;

public class TenantStateChangeFailedException extends RuntimeException {

    public TenantStateChangeFailedException() {
        super();
    }

    public TenantStateChangeFailedException(String message) {
        super(message);
    }

    public TenantStateChangeFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public TenantStateChangeFailedException(Throwable cause) {
        super(cause);
    }

}
