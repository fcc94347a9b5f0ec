package com.galvedex.service.exceptions;

/**
 * Thrown when usage data cannot be mediated into product usage.
 */
public class MediationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * This is the only constructor, so a mediation failure always comes with a message and a
     * cause.
     */
    public MediationException(String message, Throwable cause) {
        super(message, cause);
    }
}
