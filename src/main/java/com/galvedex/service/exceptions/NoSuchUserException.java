package com.galvedex.service.exceptions;

/**
 * Exception if no user (or other looked-up object) matches the given parameter.
 */
public class NoSuchUserException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NoSuchUserException(String message) {
        super(message);
    }

    public NoSuchUserException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * With only a cause, the message becomes the cause's toString(), or null when there is no
     * cause.
     */
    public NoSuchUserException(Throwable cause) {
        super(cause);
    }
}
