/*
 * ApiException subclass with no extra state. Its constructors only pass message and cause through,
 * so catching it by type is its only distinction.
 */
package com.galvedex.service.exceptions.api;

public class UpdateUserApiException extends ApiException {
    public UpdateUserApiException() {
    }
    public UpdateUserApiException(String message) {
        super(message);
    }
    public UpdateUserApiException(String message, Throwable cause) {
        super(message, cause);
    }
    public UpdateUserApiException(Throwable cause) {
        super(cause);
    }
}
