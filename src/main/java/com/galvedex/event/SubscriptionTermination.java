package com.galvedex.event;

/**
 * Published when a subscription is terminated: the subscription's id.
 */
public class SubscriptionTermination implements EventPayload {

	/**
	 * Kept fixed so that payloads already queued still deserialize after compatible class changes.
	 */
	private static final long serialVersionUID = 1L;

	private final Long subscriptionId;

	public SubscriptionTermination(Long subscriptionId) {
		this.subscriptionId = subscriptionId;
	}
}
