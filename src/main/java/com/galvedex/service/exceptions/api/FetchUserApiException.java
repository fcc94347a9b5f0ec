/*
 * Carries no fields of its own. Each constructor hands its message and cause arguments, if any,
 * straight to ApiException's matching constructor.
 */
package com.galvedex.service.exceptions.api;

public class FetchUserApiException extends ApiException {
    public FetchUserApiException() {
    }
    public FetchUserApiException(String message) {
        super(message);
    }
    public FetchUserApiException(String message, Throwable cause) {
        super(message, cause);
    }
    public FetchUserApiException(Throwable cause) {
        super(cause);
    }
}
