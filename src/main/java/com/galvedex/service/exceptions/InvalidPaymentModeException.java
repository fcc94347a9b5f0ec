/*
 * Unchecked exception; the constructors' error_code argument becomes the RuntimeException message,
 * so handlers read the code back through getMessage.
 */
package com.galvedex.service.exceptions;

public class InvalidPaymentModeException extends RuntimeException {

    public InvalidPaymentModeException() {
        super();
    }

    public InvalidPaymentModeException(String error_code) {
        super(error_code);
    }

    public InvalidPaymentModeException(String error_code, Throwable cause) {
        super(error_code, cause);
    }

    public InvalidPaymentModeException(Throwable cause) {
        super(cause);
    }

}
