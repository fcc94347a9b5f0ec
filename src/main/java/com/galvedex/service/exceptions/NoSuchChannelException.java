package com.galvedex.service.exceptions;

/**
 * Exception if no channel matches the given name or code.
 */
public class NoSuchChannelException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Extends RuntimeException directly, so catching ServiceException does not catch it.
     */
    public NoSuchChannelException(String message) {
        super(message);
    }
}
