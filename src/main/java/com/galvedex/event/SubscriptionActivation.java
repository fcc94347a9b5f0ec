package com.galvedex.event;

/**
 * Published when a subscription is activated: the subscription's id.
 */
public class SubscriptionActivation implements EventPayload {

	/**
	 * Kept fixed so that payloads already queued still deserialize after compatible class changes.
	 */
	private static final long serialVersionUID = 1L;

	private final Long subscriptionId;

	public SubscriptionActivation(Long subscriptionId) {
		this.subscriptionId = subscriptionId;
	}
}
