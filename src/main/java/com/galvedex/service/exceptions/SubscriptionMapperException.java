/*
 * Exception type under JobException that must be built with a message, and optionally with the
 * cause that led to it.
 */
package com.galvedex.service.exceptions;

public class SubscriptionMapperException extends JobException {
	private static final long serialVersionUID = -255020352932161660L;

	public SubscriptionMapperException(String message) {
		super(message);
	}
	
	public SubscriptionMapperException(String message, Throwable cause) {
		super(message, cause);
	}
}
