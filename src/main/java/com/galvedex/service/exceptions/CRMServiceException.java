package com.galvedex.service.exceptions;

/**
 * Acts as a base class for exceptions in CRMService
 *
 */
public class CRMServiceException extends SupportServiceException {

    /**
     * Base for CRM failures; catching it also catches its subclasses.
     */
    public CRMServiceException() {
        super();
    }

    /**
     * Keeps the underlying cause for the stack trace.
     */
    public CRMServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public CRMServiceException(String message) {
        super(message);
    }

    public CRMServiceException(Throwable cause) {
        super(cause);
    }
}
