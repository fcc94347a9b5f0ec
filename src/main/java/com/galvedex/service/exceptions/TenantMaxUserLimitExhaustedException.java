package com.galvedex.service.exceptions;

/**
 * Thrown when a tenant already has the maximum number of users it may have.
 */
public class TenantMaxUserLimitExhaustedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Not a ServiceException, so handlers for service failures must catch it separately.
     */
    public TenantMaxUserLimitExhaustedException(String message) {
        super(message);
    }
}
