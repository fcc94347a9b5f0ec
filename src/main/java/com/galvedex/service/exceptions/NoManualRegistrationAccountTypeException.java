package com.galvedex.service.exceptions;

/**
 * Exception for when no account type allows self-registration.
 *
 */
public class NoManualRegistrationAccountTypeException extends ServiceException {
    /**
     * @param msg - message for exception.
     */
    public NoManualRegistrationAccountTypeException(String msg) {
        // The message is the only state this exception holds.
        super(msg);
    }
}
