/*
 * Exception type under ServiceException with the usual four constructors, each passing its message
 * and cause directly to the superclass.
 */
package com.galvedex.service.exceptions;

public class TelephoneVerificationServiceException extends ServiceException {
    /**
     * A fixed value keeps the serialized form of this class stable.
     */
    private static final long serialVersionUID = 1L;

    public TelephoneVerificationServiceException() {
        super();
    }

    public TelephoneVerificationServiceException(String message,
            Throwable cause) {
        super(message, cause);
    }

    public TelephoneVerificationServiceException(String message) {
        super(message);
    }

    public TelephoneVerificationServiceException(Throwable cause) {
        super(cause);
    }

}
