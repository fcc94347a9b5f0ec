/*
 * JobException subtype offering only two constructors, both requiring a message argument; there is
 * no no-argument or cause-only form.
 */
package com.galvedex.service.exceptions;

/**
 * Exception for the CloseOutInvoiceJob.
 */
public class CloseOutInvoiceException extends JobException {

    private static final long serialVersionUID = -7159138151642131637L;

    public CloseOutInvoiceException(String message) {
        super(message);
    }
    
    public CloseOutInvoiceException(String message, Throwable cause) {
        super(message, cause);
    }

}
