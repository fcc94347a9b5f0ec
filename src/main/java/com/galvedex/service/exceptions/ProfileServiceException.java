package com.galvedex.service.exceptions;

/**
 * Thrown when a profile cannot be saved with the given authorities.
 */
public class ProfileServiceException extends ServiceException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked through ServiceException. It carries only a message and never a cause.
     */
    public ProfileServiceException(String message) {
        super(message);
    }
}
