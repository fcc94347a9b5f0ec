package com.galvedex.service.exceptions;

import com.galvedex.service.external.exception.SequenceException;

/**
 * Thrown when a generated sequence number is less than the minimum range
 * bound for the given sequence.
 */
public class MinimumBoundException extends SequenceException {

    /**
     * Fixed serial id for serialization compatibility.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Thrown when a generated value falls below the sequence's lower bound.
     */
    public MinimumBoundException() {
        super();
    }

    public MinimumBoundException(String msg) {
        super(msg);
    }

    public MinimumBoundException(String msg, Throwable e) {
        super(msg, e);
    }

    public MinimumBoundException(Throwable e) {
        super(e);
    }
}
