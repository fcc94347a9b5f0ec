/*
 * Unchecked exception whose error_code argument becomes its message; the four constructors mirror
 * those of RuntimeException one for one.
 */
package com.galvedex.service.exceptions;

public class PaymentModesException extends RuntimeException {

    public PaymentModesException() {
        super();
    }

    public PaymentModesException(String error_code) {
        super(error_code);
    }

    public PaymentModesException(String error_code, Throwable cause) {
        super(error_code, cause);
    }

    public PaymentModesException(Throwable cause) {
        super(cause);
    }

}
