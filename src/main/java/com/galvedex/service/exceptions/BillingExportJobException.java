/*
 * JobException subtype whose four constructors pass message and cause unchanged to the parent.
 */
package com.galvedex.service.exceptions;

/**
 * Exception for BillingExportJob
 */
public class BillingExportJobException extends JobException {

    /**
     * A fixed serialVersionUID keeps serialized instances readable across builds that change this
     * class compatibly.
     */
    private static final long serialVersionUID = 6185716836212484922L;

    public BillingExportJobException() {
        super();
    }

    public BillingExportJobException(String message, Throwable cause) {
        super(message, cause);
    }

    public BillingExportJobException(String message) {
        super(message);
    }

    public BillingExportJobException(Throwable cause) {
        super(cause);
    }

}
