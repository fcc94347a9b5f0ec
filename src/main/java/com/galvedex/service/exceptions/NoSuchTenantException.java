package com.galvedex.service.exceptions;

/**
 * Exception if no tenant matches the given id or parameter.
 */
public class NoSuchTenantException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The no-argument form leaves the message null.
     */
    public NoSuchTenantException() {
        super();
    }

    public NoSuchTenantException(String message) {
        super(message);
    }
}
