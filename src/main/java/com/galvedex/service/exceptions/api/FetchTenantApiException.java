/*
 * Adds nothing to ApiException. The constructors forward a message, a cause, both or neither to
 * the parent constructor with the same parameters.
 */
package com.galvedex.service.exceptions.api;

public class FetchTenantApiException extends ApiException {
    public FetchTenantApiException() {
    }
    public FetchTenantApiException(String message) {
        super(message);
    }
    public FetchTenantApiException(String message, Throwable cause) {
        super(message, cause);
    }
    public FetchTenantApiException(Throwable cause) {
        super(cause);
    }
}
