/*
 * Checked exception, because it extends Exception rather than RuntimeException, so any method that
 * throws it must declare or catch it. Its constructors simply delegate to Exception.
 */
package com.galvedex.service.exceptions;

public class UsageCollectionException extends Exception {
    private static final long serialVersionUID = -5641463597859227218L;

    public UsageCollectionException() {
        super();
    }

    public UsageCollectionException(String message) {
        super(message);
    }

    public UsageCollectionException(String message, Throwable cause) {
        super(message, cause);
    }

    public UsageCollectionException(Throwable cause) {
        super(cause);
    }
}
