/*
 * Carries a user lifecycle error as a CloudServiceException subtype, with constructors that pass a
 * cause, a message, or both unchanged to the superclass.
 */
package com.pelvaro.cpbm.platform.exception;

import com.galvedex.service.exceptions.CloudServiceException;

public class CloudServiceUserLifecycleException extends CloudServiceException {

    private static final long serialVersionUID = -866195299149643234L;

    public CloudServiceUserLifecycleException(Throwable e) {
        super(e);
    }

    public CloudServiceUserLifecycleException(String message) {
        super(message);
    }

    public CloudServiceUserLifecycleException(String message, Throwable e) {
        super(message, e);
    }
}
