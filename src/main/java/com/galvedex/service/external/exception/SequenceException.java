package com.galvedex.service.external.exception;

/**
 * Base class for failures while reading or advancing a sequence: a missing sequence or an
 * exceeded bound. Unchecked.
 */
public class SequenceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Independent of ServiceException, so a handler for service failures does not catch sequence
     * failures.
     */
    public SequenceException() {
        super();
    }

    public SequenceException(String message) {
        super(message);
    }

    public SequenceException(String message, Throwable cause) {
        super(message, cause);
    }

    public SequenceException(Throwable cause) {
        super(cause);
    }
}
