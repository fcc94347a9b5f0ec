/*
 * Reports metadata registry failures as their own CloudServiceException subtype; the three
 * constructors forward a cause, a message, or both to the superclass without changes.
 */
package com.pelvaro.cpbm.platform.exception;

import com.galvedex.service.exceptions.CloudServiceException;

public class CloudServiceMetadataRegistryException extends CloudServiceException {

    private static final long serialVersionUID = -866195299149643234L;

    public CloudServiceMetadataRegistryException(Throwable e) {
        super(e);
    }

    public CloudServiceMetadataRegistryException(String message) {
        super(message);
    }

    public CloudServiceMetadataRegistryException(String message, Throwable e) {
        super(message, e);
    }
}
