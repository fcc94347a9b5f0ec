/*
 * Extends ApiException and adds no state. Its four constructors cover no arguments, a message, a
 * message with a cause, and a cause alone, each passed to the parent unchanged.
 */
package com.galvedex.service.exceptions.api;

public class SubscribeToProductBundleApiException extends ApiException {

    public SubscribeToProductBundleApiException() {
    }

    public SubscribeToProductBundleApiException(String message) {
        super(message);
    }

    public SubscribeToProductBundleApiException(String message, Throwable cause) {
        super(message, cause);
    }

    public SubscribeToProductBundleApiException(Throwable cause) {
        super(cause);
    }
}
