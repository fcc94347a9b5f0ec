package com.galvedex.service.exceptions;

import com.galvedex.service.external.exception.SequenceException;

/**
 * Thrown when a generated sequence number exceeds the maximum range bound
 * for the given sequence.
 */
public class MaximumBoundException extends SequenceException {

    /**
     * Fixed serial id for serialization compatibility.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Thrown when a generated value exceeds the sequence's upper bound.
     */
    public MaximumBoundException() {
        super();
    }

    public MaximumBoundException(String msg) {
        super(msg);
    }

    public MaximumBoundException(String msg, Throwable e) {
        super(msg, e);
    }

    public MaximumBoundException(Throwable e) {
        super(e);
    }
}
