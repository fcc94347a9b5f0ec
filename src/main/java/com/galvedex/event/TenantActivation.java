package com.galvedex.event;

/**
 * Published when a tenant is activated: the tenant's account id.
 */
public class TenantActivation implements EventPayload {

	/**
	 * Kept fixed so that payloads already queued still deserialize after compatible class changes.
	 */
	private static final long serialVersionUID = 1L;

	private final String accountId;

	public TenantActivation(String accountId) {
		this.accountId = accountId;
	}
}
