/*
 * Thin ApiException subclass, so callers can catch it by its own type. Message and cause go
 * unchanged to the parent constructor with the same signature.
 */
package com.galvedex.service.exceptions.api;

public class ListSubscriptionsApiException extends ApiException {

    public ListSubscriptionsApiException() {

    }

    public ListSubscriptionsApiException(String message) {
        super(message);
    }

    public ListSubscriptionsApiException(String message, Throwable cause) {
        super(message, cause);
    }

    public ListSubscriptionsApiException(Throwable cause) {
        super(cause);
    }
}
