package com.galvedex.service.external.exception;

/**
 * Thrown when no sequence has the given name.
 */
public class NoSuchSequenceException extends SequenceException {

    private static final long serialVersionUID = 1L;

    /**
     * Handlers that catch SequenceException also catch this. It carries only a message.
     */
    public NoSuchSequenceException(String message) {
        super(message);
    }
}
