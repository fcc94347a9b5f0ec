/*
 * Subclass of ApiException that adds no state. Its four constructors pass a message, a cause, both
 * or nothing to the matching ApiException constructor.
 */
package com.galvedex.service.exceptions.api;

public class ChangeTenantStateApiException extends ApiException {
    public ChangeTenantStateApiException() {
    }
    public ChangeTenantStateApiException(String message) {
        super(message);
    }
    public ChangeTenantStateApiException(String message, Throwable cause) {
        super(message, cause);
    }
    public ChangeTenantStateApiException(Throwable cause) {
        super(cause);
    }
}
