/*
 * CloudServiceApiException subtype adding no state; each constructor delegates to the parent's
 * matching form, so getErrorCode and setErrorCode behave as there.
 */
package com.galvedex.service.exceptions;

public class CloudServiceApiBundleNotFoundException extends CloudServiceApiException{


    public CloudServiceApiBundleNotFoundException() {
        super();
    }

    public CloudServiceApiBundleNotFoundException(String message) {
        super(message);
    }
    
    /**
     * The code argument is stored and returned by getErrorCode unless setErrorCode is called.
     */
    public CloudServiceApiBundleNotFoundException(int code, String message) {
        super(code, message);
    }

    public CloudServiceApiBundleNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public CloudServiceApiBundleNotFoundException(Throwable cause) {
        // This cause-only form leaves errorCode at 499; pass a code through the int constructor or
        // call setErrorCode when another value is needed.
        super(cause);
    }

}
