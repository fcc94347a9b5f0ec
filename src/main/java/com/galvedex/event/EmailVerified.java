package com.galvedex.event;

/**
 * Published when a user has verified the email address: the user's id.
 */
public class EmailVerified implements EventPayload {

	private static final long serialVersionUID = 1L;

	/**
	 * Boxed, so the id may be null.
	 */
	private final Long userId;

	public EmailVerified(Long userId) {
		this.userId = userId;
	}
}
