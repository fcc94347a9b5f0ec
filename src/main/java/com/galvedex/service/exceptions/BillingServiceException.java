package com.galvedex.service.exceptions;

/**
 * Failure of a billing operation. A subclass may also store a separate code and value.
 */
public class BillingServiceException extends ServiceException {

    private static final long serialVersionUID = 1L;

    /**
     * No constructor sets code or value. Both stay null until the setters below are called.
     */
    private String code;
    private String value;

    public BillingServiceException() {
        super();
    }

    public BillingServiceException(String message) {
        super(message);
    }

    public BillingServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public BillingServiceException(Throwable cause) {
        super(cause);
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
