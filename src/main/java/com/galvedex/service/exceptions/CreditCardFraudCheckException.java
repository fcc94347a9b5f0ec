package com.galvedex.service.exceptions;

/**
 * An exception thrown by credit card fraud check services.
 */
public class CreditCardFraudCheckException extends ServiceException {

    /**
     * A message is required; the cause is optional.
     */
    public CreditCardFraudCheckException(String msg) {
        super(msg);
    }

    public CreditCardFraudCheckException(String msg, Throwable e) {
        super(msg, e);
    }
}
