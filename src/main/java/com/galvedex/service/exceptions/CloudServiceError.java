/*
 * Subtype of CloudServiceException whose constructors forward message and cause unchanged; it adds
 * no state, so catching the parent type also catches it.
 */
package com.galvedex.service.exceptions;

/**
 * Base class for CloudService errors.
 *
 */
public class CloudServiceError extends CloudServiceException {

    public CloudServiceError() {
        super();
    }

    public CloudServiceError(String message) {
        super(message);
    }

    public CloudServiceError(String message, Throwable cause) {
        super(message, cause);
    }

    public CloudServiceError(Throwable cause) {
        super(cause);
    }
}
