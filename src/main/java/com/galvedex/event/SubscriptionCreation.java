package com.galvedex.event;

/**
 * Published when a subscription is created: the subscription's id.
 */
public class SubscriptionCreation implements EventPayload {

	/**
	 * Kept fixed so that payloads already queued still deserialize after compatible class changes.
	 */
	private static final long serialVersionUID = 1L;

	private final Long subscriptionId;

	public SubscriptionCreation(Long subscriptionId) {
		this.subscriptionId = subscriptionId;
	}
}
