/*
 * Represents a failure to create a cloud service instance as a CloudServiceException, accepting a
 * cause, a message, or both and passing them straight to the superclass.
 */
package com.pelvaro.cpbm.platform.exception;

import com.galvedex.service.exceptions.CloudServiceException;

public class CloudServiceInstantiationException extends CloudServiceException {

    private static final long serialVersionUID = -866195299149643234L;

    public CloudServiceInstantiationException(Throwable e) {
        super(e);
    }

    public CloudServiceInstantiationException(String message) {
        super(message);
    }

    public CloudServiceInstantiationException(String message, Throwable e) {
        super(message, e);
    }
}
