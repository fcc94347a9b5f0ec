package com.galvedex.event;

/**
 * Published when a user's email address must be verified: the username.
 */
public class VerifyEmailRequest implements EventPayload {

	/**
	 * Kept fixed so that payloads already queued still deserialize after compatible class changes.
	 */
	private static final long serialVersionUID = 1L;

	private final String username;

	public VerifyEmailRequest(String username) {
		this.username = username;
	}
}
