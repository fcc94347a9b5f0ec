package com.galvedex.service.exceptions;

/**
 * Base class for failures of the billing, usage and export jobs. Unchecked, so a job step may
 * throw its subclasses without declaring them.
 */
public class JobException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Not a ServiceException, so handlers that catch ServiceException do not catch job failures.
     */
    public JobException() {
        super();
    }

    public JobException(String message) {
        super(message);
    }

    public JobException(String message, Throwable cause) {
        super(message, cause);
    }

    public JobException(Throwable cause) {
        super(cause);
    }
}
