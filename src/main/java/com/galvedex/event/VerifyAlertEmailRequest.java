package com.galvedex.event;

/**
 * Published when an additional alert email address must be verified: the user's username and the
 * id of the alert preference holding the address.
 */
public class VerifyAlertEmailRequest implements EventPayload {

	private static final long serialVersionUID = 1L;

	private final String username;
	private final Long userAlertPreferencesId;

	/**
	 * Carries the preference id rather than the address itself. Both values are set once and never
	 * changed.
	 */
	public VerifyAlertEmailRequest(String username, Long userAlertPreferencesId) {
		this.username = username;
		this.userAlertPreferencesId = userAlertPreferencesId;
	}
}
