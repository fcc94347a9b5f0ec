/*
 * Checked exception thrown by the resolver registry when no resolver is registered for a type. Its
 * constructors only forward the message and cause to Exception.
 */
package com.pelvaro.cpbm.workflow.pendingaction.resolver;

public class NoSuchActionUrlResolverException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoSuchActionUrlResolverException() {
        super();
    }

    public NoSuchActionUrlResolverException(String message) {
        super(message);
    }

    public NoSuchActionUrlResolverException(String message, Throwable cause) {
        super(message, cause);
    }

    public NoSuchActionUrlResolverException(Throwable cause) {
        super(cause);
    }

}
