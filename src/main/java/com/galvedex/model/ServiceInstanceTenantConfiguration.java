/*
 * Links one service instance to one tenant through two many-to-one foreign keys, as a row in its
 * own table.
 */
package com.galvedex.model;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * The configuration of one tenant on one service instance.
 */
@Entity
@Table(name = "service_instance_tenant_configurations")
public class ServiceInstanceTenantConfiguration extends EntityBase {

	private static final long serialVersionUID = 1L;

	@ManyToOne
	@JoinColumn(name = "service_instance_id")
	private ServiceInstance serviceInstance;

	@ManyToOne
	@JoinColumn(name = "tenant_id")
	private Tenant tenant;

	public ServiceInstance getServiceInstance() {
		return serviceInstance;
	}

	public void setServiceInstance(ServiceInstance serviceInstance) {
		this.serviceInstance = serviceInstance;
	}

	public Tenant getTenant() {
		return tenant;
	}

	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}
}
