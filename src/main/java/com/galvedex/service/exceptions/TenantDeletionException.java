/*
 * Unchecked exception with no state of its own; each constructor passes its message and cause
 * straight to RuntimeException.
 */
package com.galvedex.service.exceptions;

public class TenantDeletionException extends RuntimeException {

    /**
     * A fixed version id keeps serialized instances readable after the class is recompiled.
     */
    private static final long serialVersionUID = 9069393783177591820L;

    public TenantDeletionException() {
        super();
    }

    /**
     * @param message
     * @param cause
     */
    public TenantDeletionException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param message
     */
    public TenantDeletionException(String message) {
        super(message);
    }

    /**
     * @param cause
     */
    public TenantDeletionException(Throwable cause) {
        super(cause);
    }
}
