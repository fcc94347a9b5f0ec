/*
 * Exception type under JobException that can only be built with a message.
 */
package com.galvedex.service.exceptions;

public class UsageException extends JobException {
    public UsageException(String message) {
        super(message);
    }
}
