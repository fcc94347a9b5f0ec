/*
 * ServiceException subtype carrying a message, optionally with an underlying cause, passed
 * unchanged to the parent.
 */
package com.galvedex.service.exceptions;

public class InternalIPException extends ServiceException {

    public InternalIPException(String msg) {
        super(msg);
    }

    public InternalIPException(String message, Throwable cause) {
        super(message, cause);
    }
}
