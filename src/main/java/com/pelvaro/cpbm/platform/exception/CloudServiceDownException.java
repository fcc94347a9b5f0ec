/*
 * Lets callers report a cloud service as down through a distinct CloudServiceException type, built
 * from a cause, a message, or both.
 */
package com.pelvaro.cpbm.platform.exception;

import com.galvedex.service.exceptions.CloudServiceException;

public class CloudServiceDownException extends CloudServiceException {

    private static final long serialVersionUID = -866195299149643234L;

    public CloudServiceDownException(Throwable e) {
        super(e);
    }

    public CloudServiceDownException(String message) {
        super(message);
    }

    public CloudServiceDownException(String message, Throwable e) {
        super(message, e);
    }
}
