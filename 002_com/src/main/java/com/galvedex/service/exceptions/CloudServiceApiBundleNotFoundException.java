package com.galvedex.service.exceptions;

/**
 * Bundle-not-found failure raised through the cloud service API.
 */
public class CloudServiceApiBundleNotFoundException extends CloudServiceApiException{


    public CloudServiceApiBundleNotFoundException() {
        super();
    }

    public CloudServiceApiBundleNotFoundException(String message) {
        super(message);
    }
    
    /**
     * The code argument is dropped; set it with setErrorCode when it is needed.
     */
    public CloudServiceApiBundleNotFoundException(int code, String message) {
        super(message);
    }

    public CloudServiceApiBundleNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public CloudServiceApiBundleNotFoundException(Throwable cause) {
        super(cause);
    }

}
