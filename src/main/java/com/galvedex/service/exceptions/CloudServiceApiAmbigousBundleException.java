/*
 * Subtype of CloudServiceApiException whose constructors all forward to the parent, inheriting its
 * error code field and accessors.
 */
package com.galvedex.service.exceptions;

public class CloudServiceApiAmbigousBundleException extends CloudServiceApiException{

    public CloudServiceApiAmbigousBundleException() {
        super();
    }

    public CloudServiceApiAmbigousBundleException(String message) {
        super(message);
    }

    /**
     * The code argument is stored and returned by getErrorCode unless setErrorCode is called.
     */
    public CloudServiceApiAmbigousBundleException(int code, String message) {
        super(code, message);
    }

    public CloudServiceApiAmbigousBundleException(String message, Throwable cause) {
        // The code stays at the 499 default here, because the parent's message-and-cause
        // constructor does not set one.
        super(message, cause);
    }

    public CloudServiceApiAmbigousBundleException(Throwable cause) {
        super(cause);
    }

}
