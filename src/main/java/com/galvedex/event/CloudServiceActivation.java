package com.galvedex.event;

/**
 * Published when a tenant's account on a service instance has been enabled: the service instance's
 * uuid and the tenant's uuid.
 */
public class CloudServiceActivation implements EventPayload {

	private static final long serialVersionUID = 1L;

	/**
	 * No getters; consumers get these fields only through the payload's Java serialization.
	 */
	private final String serviceInstanceUuid;
	private final String tenantUuid;

	public CloudServiceActivation(String serviceInstanceUuid, String tenantUuid) {
		this.serviceInstanceUuid = serviceInstanceUuid;
		this.tenantUuid = tenantUuid;
	}
}
