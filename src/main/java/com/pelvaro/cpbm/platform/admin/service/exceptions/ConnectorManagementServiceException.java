package com.pelvaro.cpbm.platform.admin.service.exceptions;

/**
 * Thrown when a connector's service cannot be validated or registered. Checked.
 */
public class ConnectorManagementServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Message and cause are both required. There is no other constructor.
     */
    public ConnectorManagementServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message the exception was created with.
     */
    public String getErrorMessage() {
        return getMessage();
    }
}
