package com.galvedex.event;

import java.util.Map;

/**
 * Published when a user is created: the username and the custom email information given for the
 * welcome mail (may be null).
 */
public class UserCreation implements EventPayload {

	private static final long serialVersionUID = 1L;

	private final String username;
	private final Map<String, String> customEmailInfo;

	/**
	 * Stored as given and not copied; a non-null map must be serializable to reach the queue.
	 */
	public UserCreation(String username, Map<String, String> customEmailInfo) {
		this.username = username;
		this.customEmailInfo = customEmailInfo;
	}
}
