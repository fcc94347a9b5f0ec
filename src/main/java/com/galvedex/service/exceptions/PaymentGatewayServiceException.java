package com.galvedex.service.exceptions;

/**
 * An exception thrown by payment gateway services.
 */
public class PaymentGatewayServiceException extends ServiceException {

    /**
     * A message is required.
     */
    public PaymentGatewayServiceException(String msg) {
        super(msg);
    }

    /**
     * Keeps the gateway's underlying cause.
     */
    public PaymentGatewayServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
