/*
 * Checked exception for a task whose action URL cannot be built. Its constructors only pass the
 * message and cause on to Exception.
 */
package com.pelvaro.cpbm.workflow.pendingaction.resolver;

public class NoSuchActionUrlException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoSuchActionUrlException() {
        super();
    }

    public NoSuchActionUrlException(String message) {
        super(message);
    }

    public NoSuchActionUrlException(String message, Throwable cause) {
        super(message, cause);
    }

    public NoSuchActionUrlException(Throwable cause) {
        super(cause);
    }

}
