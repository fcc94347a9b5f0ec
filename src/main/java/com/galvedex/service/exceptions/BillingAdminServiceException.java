/*
 * Billing exception subtype that adds a constructor storing a code and value alongside its
 * message.
 */
package com.galvedex.service.exceptions;

public class BillingAdminServiceException extends BillingServiceException {

    private static final long serialVersionUID = 1L;

    public BillingAdminServiceException() {
        super();
    }

    public BillingAdminServiceException(String message) {
        super(message);
    }

    public BillingAdminServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public BillingAdminServiceException(Throwable cause) {
        super(cause);
    }

    /**
     * The message is code, colon, value, so "E1" and "x" give "E1:x"; the setters run after this()
     * because it must come first.
     */
    public BillingAdminServiceException(String code, String value) {
        this(code + ":" + value);
        this.setCode(code);
        this.setValue(value);
    }
}
