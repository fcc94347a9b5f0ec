/*
 * Carries an account lifecycle error as a CloudServiceException, so callers can catch it apart
 * from other service errors; each constructor passes its cause, message or both to the superclass.
 */
package com.pelvaro.cpbm.platform.exception;

import com.galvedex.service.exceptions.CloudServiceException;

public class CloudServiceAccountLifecycleException extends CloudServiceException {

    private static final long serialVersionUID = -866195299149643234L;

    public CloudServiceAccountLifecycleException(Throwable e) {
        super(e);
    }

    public CloudServiceAccountLifecycleException(String message) {
        super(message);
    }

    public CloudServiceAccountLifecycleException(String message, Throwable e) {
        super(message, e);
    }
}
