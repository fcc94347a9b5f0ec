package com.galvedex.service.exceptions;

/**
 * Thrown when a service instance configuration marked unique holds a value that another
 * instance of the same service already has. Checked; callers roll back on it explicitly.
 */
public class DuplicateValueForUniqueServiceConfigException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * This is the only constructor, so a message and a cause are always passed, though either may
     * be null.
     */
    public DuplicateValueForUniqueServiceConfigException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message the exception was created with.
     */
    public String getErrorMessage() {
        return getMessage();
    }
}
