package com.galvedex.event;

/**
 * Published when a user is deactivated: the user's uuid.
 */
public class UserDeactivateEmail implements EventPayload {

	/**
	 * Kept fixed so that payloads already queued still deserialize after compatible class changes.
	 */
	private static final long serialVersionUID = 1L;

	private final String userUuid;

	public UserDeactivateEmail(String userUuid) {
		this.userUuid = userUuid;
	}

	public String getUserUuid() {
		return userUuid;
	}
}
