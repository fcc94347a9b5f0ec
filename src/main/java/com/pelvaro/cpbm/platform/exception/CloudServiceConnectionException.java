/*
 * A CloudServiceException subtype for connection errors; its constructors hand a cause, a message
 * or both unchanged to the superclass, adding no state of their own.
 */
package com.pelvaro.cpbm.platform.exception;

import com.galvedex.service.exceptions.CloudServiceException;

public class CloudServiceConnectionException extends CloudServiceException {

    private static final long serialVersionUID = -866195299149643234L;

    public CloudServiceConnectionException(Throwable e) {
        super(e);
    }

    public CloudServiceConnectionException(String message) {
        super(message);
    }

    public CloudServiceConnectionException(String message, Throwable e) {
        super(message, e);
    }
}
