/*
 * Exception type extending ApiException with no extra state. Its constructors forward message and
 * cause unchanged, and the empty one relies on ApiException's no-argument constructor.
 */
package com.galvedex.service.exceptions.api;

public class ListProductBundlesApiException extends ApiException {

    public ListProductBundlesApiException() {

    }

    public ListProductBundlesApiException(String message) {
        super(message);
    }

    public ListProductBundlesApiException(String message, Throwable cause) {
        super(message, cause);
    }

    public ListProductBundlesApiException(Throwable cause) {
        super(cause);
    }

}
