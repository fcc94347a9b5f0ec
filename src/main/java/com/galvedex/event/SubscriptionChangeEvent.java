package com.galvedex.event;

/**
 * Published when a utility subscription replaces another: the old and the new subscription's ids.
 */
public class SubscriptionChangeEvent implements EventPayload {

	private static final long serialVersionUID = 1L;

	private final Long oldSubscriptionId;
	private final Long newSubscriptionId;

	/**
	 * Order matters: the first argument is the replaced subscription and the second is its
	 * replacement.
	 */
	public SubscriptionChangeEvent(Long oldSubscriptionId, Long newSubscriptionId) {
		this.oldSubscriptionId = oldSubscriptionId;
		this.newSubscriptionId = newSubscriptionId;
	}
}
