/*
 * JobException subtype with just two constructors, both taking a message, optionally paired with a
 * cause.
 */
package com.galvedex.service.exceptions;

/**
 * Exception for the payments job.
 */
public class PaymentJobException extends JobException {

    public PaymentJobException(String message) {
        super(message);
    }

    public PaymentJobException(String message, Throwable cause) {
        super(message, cause);
    }

}
