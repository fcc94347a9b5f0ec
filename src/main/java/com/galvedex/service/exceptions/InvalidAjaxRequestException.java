/*
 * Unchecked exception whose constructors hand message and cause straight to RuntimeException, so
 * methods that throw it need not declare it.
 */
package com.galvedex.service.exceptions;

public class InvalidAjaxRequestException extends RuntimeException {

    public InvalidAjaxRequestException() {
        super();
    }

    public InvalidAjaxRequestException(String error) {
        super(error);
    }

    public InvalidAjaxRequestException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidAjaxRequestException(Throwable cause) {
        super(cause);
    }

}
