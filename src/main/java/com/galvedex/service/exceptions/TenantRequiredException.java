package com.galvedex.service.exceptions;

/**
 * Thrown when an operation needs a tenant that is missing, removed or inactive.
 */
public class TenantRequiredException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Extends RuntimeException directly rather than ServiceException, so callers need not declare
     * it.
     */
    public TenantRequiredException(String message) {
        super(message);
    }
}
