/*
 * Subclass of ApiException whose constructors forward an optional message and an optional cause to
 * the parent. It keeps no data of its own.
 */
package com.galvedex.service.exceptions.api;

public class RegisterTenantApiException extends ApiException {
    public RegisterTenantApiException() {

    }

    public RegisterTenantApiException(String message) {
        super(message);
    }

    public RegisterTenantApiException(String message, Throwable cause) {
        super(message, cause);
    }

    public RegisterTenantApiException(Throwable cause) {
        super(cause);
    }
}
