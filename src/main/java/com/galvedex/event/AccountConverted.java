package com.galvedex.event;

/**
 * Published when a tenant's account type conversion is approved: the tenant's uuid and the name of
 * its new account type.
 */
public class AccountConverted implements EventPayload {

	private static final long serialVersionUID = 1L;

	/**
	 * Final and set once, so the payload cannot change after it is published.
	 */
	private final String tenantUuid;
	private final String accountTypeName;

	public AccountConverted(String tenantUuid, String accountTypeName) {
		this.tenantUuid = tenantUuid;
		this.accountTypeName = accountTypeName;
	}

	public String getTenantUuid() {
		return tenantUuid;
	}

	public String getAccountTypeName() {
		return accountTypeName;
	}
}
