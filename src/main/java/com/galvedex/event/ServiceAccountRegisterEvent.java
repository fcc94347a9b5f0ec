package com.galvedex.event;

/**
 * Published when a tenant's account on a service instance is to be set up: the tenant's uuid, the
 * service instance's uuid, the account configuration as JSON and whether all the tenant's users
 * are enabled on it too.
 */
public class ServiceAccountRegisterEvent implements EventPayload {

	private static final long serialVersionUID = 1L;

	private final String tenantUuid;
	private final String serviceInstanceUuid;
	private final String accountConfigJson;
	private final boolean enableAllUsers;

	/**
	 * The two uuids are easy to swap: tenant first, then service instance. The JSON is carried as
	 * text and is neither parsed nor checked here.
	 */
	public ServiceAccountRegisterEvent(String tenantUuid, String serviceInstanceUuid, String accountConfigJson, boolean enableAllUsers) {
		this.tenantUuid = tenantUuid;
		this.serviceInstanceUuid = serviceInstanceUuid;
		this.accountConfigJson = accountConfigJson;
		this.enableAllUsers = enableAllUsers;
	}
}
