package com.galvedex.event;

import com.galvedex.model.TenantChange;

/**
 * Published when a tenant is terminated: the tenant's account id and the cause of the change.
 */
public class TenantTermination implements EventPayload {

	private static final long serialVersionUID = 1L;

	private final String accountId;
	/**
	 * The cause is serialized with the payload, so its type must stay serializable.
	 */
	private final TenantChange.StateChangeCause stateChangeCause;

	public TenantTermination(String accountId, TenantChange.StateChangeCause stateChangeCause) {
		this.accountId = accountId;
		this.stateChangeCause = stateChangeCause;
	}
}
