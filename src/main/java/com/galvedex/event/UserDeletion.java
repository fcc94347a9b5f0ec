package com.galvedex.event;

/**
 * Published when a user is deleted: the username.
 */
public class UserDeletion implements EventPayload {

	/**
	 * Kept fixed so that payloads already queued still deserialize after compatible class changes.
	 */
	private static final long serialVersionUID = 1L;

	private final String username;

	public UserDeletion(String username) {
		this.username = username;
	}
}
