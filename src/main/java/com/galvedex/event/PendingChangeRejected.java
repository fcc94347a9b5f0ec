package com.galvedex.event;

import com.galvedex.model.User;

/**
 * Published when a tenant's pending change is rejected: the tenant's owner, the state the change
 * was moved to, the kind of change (a display text) and the memo given.
 */
public class PendingChangeRejected implements EventPayload {

	private static final long serialVersionUID = 1L;

	/**
	 * The whole User goes onto the queue with the payload, so it and everything it references must
	 * be serializable.
	 */
	private final User owner;
	private final String state;
	private final String changeType;
	private final String memo;

	public PendingChangeRejected(User owner, String state, String changeType, String memo) {
		this.owner = owner;
		this.state = state;
		this.changeType = changeType;
		this.memo = memo;
	}
}
