/*
 * Unchecked exception lacking a message-only constructor; passing a message alone needs the
 * two-argument form with a null cause.
 */
package com.galvedex.service.exceptions;

public class CurrencyPrecisionException extends RuntimeException {

    public CurrencyPrecisionException() {
        super();
    }

    public CurrencyPrecisionException(String error_code, Throwable cause) {
        super(error_code, cause);
    }

    public CurrencyPrecisionException(Throwable cause) {
        super(cause);
    }

}
