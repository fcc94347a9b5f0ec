package com.galvedex.service.exceptions;

/**
 * Exception class for the IP to Country service.
 *
 */
public class IPtoCountryException extends ServiceException {

    /**
     * Every constructor requires a message.
     */
    public IPtoCountryException(String msg) {
        super(msg);
    }

    public IPtoCountryException(String message, Throwable cause) {
        super(message, cause);
    }
}
