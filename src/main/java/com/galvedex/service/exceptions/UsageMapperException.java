/*
 * Checked exception derived from Exception, so callers must catch or declare it. Its four
 * constructors forward the message and cause to Exception unchanged.
 */
package com.galvedex.service.exceptions;

public class UsageMapperException extends Exception {
    private static final long serialVersionUID = -5641463597859227218L;

    public UsageMapperException() {
        super();
    }

    public UsageMapperException(String message) {
        super(message);
    }

    public UsageMapperException(String message, Throwable cause) {
        super(message, cause);
    }

    public UsageMapperException(Throwable cause) {
        super(cause);
    }
}
