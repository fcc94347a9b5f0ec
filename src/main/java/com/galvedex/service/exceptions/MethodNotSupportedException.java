package com.galvedex.service.exceptions;

/**
 * Thrown by an operation that the implementing class does not support.
 */
public class MethodNotSupportedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Carries no message, so getMessage returns null.
     */
    public MethodNotSupportedException() {
        super();
    }
}
