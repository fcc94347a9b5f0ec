package com.galvedex.service.exceptions;

/**
 * Thrown when an email cannot be prepared or sent; wraps the mail or template failure.
 */
public class EmailDeliveryException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The detail message is derived from the cause, or is null when the cause is null.
     */
    public EmailDeliveryException(Throwable cause) {
        super(cause);
    }
}
