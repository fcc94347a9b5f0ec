/*
 * Signals a subscription lifecycle failure as a CloudServiceException so callers can catch it on
 * its own; constructors take a cause, a message, or both.
 */
package com.pelvaro.cpbm.platform.exception;

import com.galvedex.service.exceptions.CloudServiceException;

public class CloudServiceSubscriptionLifecycleException extends CloudServiceException {

    private static final long serialVersionUID = -866195299149643234L;

    public CloudServiceSubscriptionLifecycleException(Throwable e) {
        super(e);
    }

    public CloudServiceSubscriptionLifecycleException(String message) {
        super(message);
    }

    public CloudServiceSubscriptionLifecycleException(String message, Throwable e) {
        super(message, e);
    }
}
