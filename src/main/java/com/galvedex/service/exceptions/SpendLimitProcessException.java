/*
 * JobException subtype built only from a message together with a cause.
 */
package com.galvedex.service.exceptions;

public class SpendLimitProcessException extends JobException{

    private static final long serialVersionUID = 5L;

    public SpendLimitProcessException(String message, Throwable cause) {
        super(message, cause);
    }

}
