package com.galvedex.event;

/**
 * Published when a user asks for a password reset: the user's username.
 */
public class PasswordResetRequest implements EventPayload {

	/**
	 * Kept fixed so that payloads already queued still deserialize after compatible class changes.
	 */
	private static final long serialVersionUID = 1L;

	private final String username;

	public PasswordResetRequest(String username) {
		this.username = username;
	}
}
