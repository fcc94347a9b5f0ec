/*
 * Gives registration failures a distinct CloudServiceException type, built from a cause, a message
 * or both, which each constructor forwards unchanged to the superclass.
 */
package com.pelvaro.cpbm.platform.exception;

import com.galvedex.service.exceptions.CloudServiceException;

public class CloudServiceRegistrationException extends CloudServiceException {

    private static final long serialVersionUID = -866195299149643234L;

    public CloudServiceRegistrationException(Throwable e) {
        super(e);
    }

    public CloudServiceRegistrationException(String message) {
        super(message);
    }

    public CloudServiceRegistrationException(String message, Throwable e) {
        super(message, e);
    }
}
