/*
 * Exception type under ServiceException that is built only from a message string.
 */
package com.galvedex.service.exceptions;

public class UsageServiceException extends ServiceException {
    public UsageServiceException(String message) {
        super(message);
    }
}
