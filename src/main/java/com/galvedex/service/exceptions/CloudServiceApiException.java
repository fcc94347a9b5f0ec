package com.galvedex.service.exceptions;

/**
 * Represents an exception when working with the CloudService API.
 *
 */
public class CloudServiceApiException extends CloudServiceException {
    
    /**
     * Defaults to 499 unless a code is given at construction or setErrorCode changes it.
     */
    private int errorCode = 499;
    
    public CloudServiceApiException() {
        super();
    }

    public CloudServiceApiException(String message) {
        super(message);
    }
    
    /**
     * The code argument is stored and returned by getErrorCode unless setErrorCode is called.
     */
    public CloudServiceApiException(int code, String message) {
        super(message);
        this.errorCode = code;
    }

    public CloudServiceApiException(String message, Throwable cause) {
        super(message, cause);
    }

    public CloudServiceApiException(Throwable cause) {
        super(cause);
    }
    
    /**
     * Changes the stored code.
     */
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }


}
