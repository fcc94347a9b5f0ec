package com.galvedex.service.exceptions;

/**
 * Thrown when a user with the given name already exists.
 */
public class UserAlreadyExistsException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked and outside the ServiceException hierarchy. It carries only a message.
     */
    public UserAlreadyExistsException(String message) {
        super(message);
    }
}
