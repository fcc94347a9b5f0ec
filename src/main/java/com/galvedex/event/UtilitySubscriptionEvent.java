package com.galvedex.event;

/**
 * Published when a utility subscription is created by mediation: the subscription's id.
 */
public class UtilitySubscriptionEvent implements EventPayload {

	/**
	 * Kept fixed so that payloads already queued still deserialize after compatible class changes.
	 */
	private static final long serialVersionUID = 1L;

	private final Long subscriptionId;

	public UtilitySubscriptionEvent(Long subscriptionId) {
		this.subscriptionId = subscriptionId;
	}
}
