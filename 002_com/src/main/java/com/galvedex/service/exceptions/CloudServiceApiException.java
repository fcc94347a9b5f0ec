package com.galvedex.service.exceptions;

/**
 * Represents an exception when working with the CloudService API.
 *
 */
public class CloudServiceApiException extends CloudServiceException {
    
    /**
     * Defaults to 499 for every instance until setErrorCode changes it.
     */
    private int errorCode = 499;
    
    public CloudServiceApiException() {
        super();
    }

    public CloudServiceApiException(String message) {
        super(message);
    }
    
    /**
     * The code argument is not stored; getErrorCode returns 499 unless setErrorCode is called.
     */
    public CloudServiceApiException(int code, String message) {
        super(message);
    }

    public CloudServiceApiException(String message, Throwable cause) {
        super(message, cause);
    }

    public CloudServiceApiException(Throwable cause) {
        super(cause);
    }
    
    /**
     * Only this setter changes the stored code.
     */
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }


}
