package com.galvedex.service.exceptions;

/**
 * Base class of the service layer's exceptions. Unchecked, so service methods may throw its
 * subclasses without declaring them.
 */
public class ServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ServiceException() {
        super();
    }

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * With only a cause, the message becomes the cause's toString(), or null when the cause is
     * null.
     */
    public ServiceException(Throwable cause) {
        super(cause);
    }
}
