/*
 * Extends ApiException without added fields. Message and cause, when given, go unchanged to the
 * matching parent constructor, and the empty constructor passes nothing.
 */
package com.galvedex.service.exceptions.api;

public class VerifyUserExistenceApiException extends ApiException {

    public VerifyUserExistenceApiException() {

    }

    public VerifyUserExistenceApiException(String message) {
        super(message);
    }

    public VerifyUserExistenceApiException(String message, Throwable cause) {
        super(message, cause);
    }

    public VerifyUserExistenceApiException(Throwable cause) {
        super(cause);
    }

}
