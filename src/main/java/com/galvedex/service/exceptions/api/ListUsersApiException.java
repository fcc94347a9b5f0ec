/*
 * Extends ApiException without new state. Every constructor passes its arguments through
 * unchanged, and the no-argument one adds nothing of its own.
 */
package com.galvedex.service.exceptions.api;

public class ListUsersApiException extends ApiException {

    public ListUsersApiException() {

    }

    public ListUsersApiException(String message) {
        super(message);
    }

    public ListUsersApiException(String message, Throwable cause) {
        super(message, cause);
    }

    public ListUsersApiException(Throwable cause) {
        super(cause);
    }

}
