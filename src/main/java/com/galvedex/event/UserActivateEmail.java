package com.galvedex.event;

/**
 * Published when a user is activated: the user's uuid.
 */
public class UserActivateEmail implements EventPayload {

	/**
	 * Kept fixed so that payloads already queued still deserialize after compatible class changes.
	 */
	private static final long serialVersionUID = 1L;

	private final String userUuid;

	public UserActivateEmail(String userUuid) {
		this.userUuid = userUuid;
	}

	public String getUserUuid() {
		return userUuid;
	}
}
