/*
 * Unchecked exception built on RuntimeException, so it needs no throws declaration. It stores
 * nothing beyond the message and cause its constructors forward.
 */
package com.galvedex.service.exceptions;

public class TrialCodeInvalidException extends RuntimeException {

    public TrialCodeInvalidException() {
        super();
    }

    public TrialCodeInvalidException(String message) {
        super(message);
    }

    public TrialCodeInvalidException(String message, Throwable cause) {
        super(message, cause);
    }

    public TrialCodeInvalidException(Throwable cause) {
        super(cause);
    }

}
