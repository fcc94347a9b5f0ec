/*
 * Exception type under ServiceException that takes only a message at construction.
 */
package com.galvedex.service.exceptions;

public class UserLimitServiceException extends ServiceException {

	public UserLimitServiceException(String message) {
		super(message);
	}
}
