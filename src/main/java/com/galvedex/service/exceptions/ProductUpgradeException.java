/*
 * Unchecked exception; the error_code argument is stored as the message, and the cause, when
 * given, is available through getCause.
 */
package com.galvedex.service.exceptions;

public class ProductUpgradeException extends RuntimeException {

    public ProductUpgradeException() {
        super();
    }

    public ProductUpgradeException(String error_code) {
        super(error_code);
    }

    public ProductUpgradeException(String error_code, Throwable cause) {
        super(error_code, cause);
    }

    public ProductUpgradeException(Throwable cause) {
        super(cause);
    }

}
