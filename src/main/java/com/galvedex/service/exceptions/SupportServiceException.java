/*
 * Exception type under ServiceException whose four constructors pass an optional message and cause
 * straight to the superclass and add no behavior of their own.
 */
package com.galvedex.service.exceptions;

public class SupportServiceException extends ServiceException {

    public SupportServiceException() {
        super();
    }

    public SupportServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public SupportServiceException(String message) {
        super(message);
    }

    public SupportServiceException(Throwable cause) {
        super(cause);
    }
}
