package com.galvedex.event;

import com.galvedex.model.TenantChange;

/**
 * Published when a tenant is locked: the tenant's account id and the cause of the change (null
 * when none is known).
 */
public class TenantLock implements EventPayload {

	private static final long serialVersionUID = 1L;

	private final String accountId;
	/**
	 * The cause is serialized with the payload, so its type must stay serializable.
	 */
	private final TenantChange.StateChangeCause stateChangeCause;

	public TenantLock(String accountId, TenantChange.StateChangeCause stateChangeCause) {
		this.accountId = accountId;
		this.stateChangeCause = stateChangeCause;
	}
}
