package com.galvedex.service.exceptions;

/**
 * Base class for failures while working with a cloud service or its connector; the API,
 * error and lifecycle exceptions of the connectors extend it.
 */
public class CloudServiceException extends ServiceException {

    private static final long serialVersionUID = 1L;

    /**
     * Adds no state. Catching this type also catches CloudServiceApiException and both bundle
     * subclasses.
     */
    public CloudServiceException() {
        super();
    }

    public CloudServiceException(String message) {
        super(message);
    }

    public CloudServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public CloudServiceException(Throwable cause) {
        super(cause);
    }
}
