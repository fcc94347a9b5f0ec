/*
 * ApiException subclass with no added fields. Its four constructors only delegate message and
 * cause to the matching parent constructor.
 */
package com.galvedex.service.exceptions.api;

public class ListTenantsApiException extends ApiException {

	public ListTenantsApiException() {

	}

	public ListTenantsApiException(String message) {
		super(message);
	}

	public ListTenantsApiException(String message, Throwable cause) {
		super(message, cause);
	}

	public ListTenantsApiException(Throwable cause) {
		super(cause);
	}
}
