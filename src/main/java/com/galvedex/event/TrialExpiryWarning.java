package com.galvedex.event;

/**
 * Published when a trial account is about to expire: the trial account's id.
 */
public class TrialExpiryWarning implements EventPayload {

	/**
	 * Kept fixed so that payloads already queued still deserialize after compatible class changes.
	 */
	private static final long serialVersionUID = 1L;

	private final Long trialAccountId;

	public TrialExpiryWarning(Long trialAccountId) {
		this.trialAccountId = trialAccountId;
	}
}
