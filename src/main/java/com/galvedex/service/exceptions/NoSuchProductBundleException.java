/*
 * Unchecked exception that stores its error_code as the message; as a RuntimeException it passes
 * up the stack without any throws declaration along the way.
 */
package com.galvedex.service.exceptions;

public class NoSuchProductBundleException extends RuntimeException {

    public NoSuchProductBundleException() {
        super();
    }

    public NoSuchProductBundleException(String error_code) {
        super(error_code);
    }

    public NoSuchProductBundleException(String error_code, Throwable cause) {
        super(error_code, cause);
    }

    public NoSuchProductBundleException(Throwable cause) {
        super(cause);
    }

}
