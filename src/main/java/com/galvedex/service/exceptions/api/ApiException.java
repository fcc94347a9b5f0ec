package com.galvedex.service.exceptions.api;

/**
 * Base class of the exceptions that the API operations report, one subclass per operation.
 * Checked.
 */
public class ApiException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, unlike ServiceException, so every operation throwing a subclass must declare or
     * handle it.
     */
    public ApiException() {
        super();
    }

    public ApiException(String message) {
        super(message);
    }

    public ApiException(String message, Throwable cause) {
        super(message, cause);
    }

    public ApiException(Throwable cause) {
        super(cause);
    }
}
