/*
 * Carries no fields beyond ApiException. Each constructor forwards its message and cause arguments
 * to the parent constructor with the same parameters.
 */
package com.galvedex.service.exceptions.api;

public class UpdateTenantApiException extends ApiException {
    public UpdateTenantApiException() {
    }
    public UpdateTenantApiException(String message) {
        super(message);
    }
    public UpdateTenantApiException(String message, Throwable cause) {
        super(message, cause);
    }
    public UpdateTenantApiException(Throwable cause) {
        super(cause);
    }
}
