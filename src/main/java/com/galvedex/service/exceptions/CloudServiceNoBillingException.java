package com.galvedex.service.exceptions;

/**
 * Thrown by CloudService methods when someone attempts to invoke these
 * methods on an variant of CloudService that
 * does not involve interaction with metering/billing.
 *
 */
public class CloudServiceNoBillingException extends CloudServiceException {

    /**
     * A message is required; no other constructor is offered.
     */
    public CloudServiceNoBillingException(String msg) {
        super(msg);
    }
}
