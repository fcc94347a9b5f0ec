/*
 * Unchecked exception whose four constructors hand message and cause unchanged to
 * RuntimeException, so methods that throw it need no throws clause.
 */
package com.galvedex.service.exceptions;

public class AccountConversionFailedException extends RuntimeException {

    public AccountConversionFailedException() {
        super();
    }

    public AccountConversionFailedException(String message) {
        super(message);
    }

    public AccountConversionFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public AccountConversionFailedException(Throwable cause) {
        super(cause);
    }

}
