/*
 * Unchecked exception extending RuntimeException with no added fields. Each constructor delegates
 * to the RuntimeException constructor that takes the same arguments, so the message and cause
 * behave exactly as they do there.
 */
package com.galvedex.service.exceptions;

public class UnlimitedEntitlementNotAllowedException extends RuntimeException {

    public UnlimitedEntitlementNotAllowedException() {
        super();
    }

    public UnlimitedEntitlementNotAllowedException(String message) {
        super(message);
    }

    public UnlimitedEntitlementNotAllowedException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnlimitedEntitlementNotAllowedException(Throwable cause) {
        super(cause);
    }

}
