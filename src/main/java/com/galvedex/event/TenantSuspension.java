package com.galvedex.event;

import com.galvedex.model.TenantChange;

/**
 * Published when a tenant is suspended: the tenant's account id and the cause of the change (null
 * when none is known).
 */
public class TenantSuspension implements EventPayload {

	private static final long serialVersionUID = 1L;

	private final String accountId;
	/**
	 * The cause is serialized with the payload, so its type must stay serializable for the queue.
	 */
	private final TenantChange.StateChangeCause stateChangeCause;

	public TenantSuspension(String accountId, TenantChange.StateChangeCause stateChangeCause) {
		this.accountId = accountId;
		this.stateChangeCause = stateChangeCause;
	}
}
