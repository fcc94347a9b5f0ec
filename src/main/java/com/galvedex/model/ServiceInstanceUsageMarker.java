/*
 * Stores a marker string for one pair of service instance and tenant, together with the time it
 * was last set.
 */
package com.galvedex.model;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The marker up to which the usage of one tenant on one service instance has been collected.
 */
@Entity
@Table(name = "service_instance_usage_markers")
public class ServiceInstanceUsageMarker extends EntityBase {

	private static final long serialVersionUID = 1L;

	@ManyToOne
	@JoinColumn(name = "service_instance_id")
	private ServiceInstance serviceInstance;

	@ManyToOne
	@JoinColumn(name = "tenant_id")
	private Tenant tenant;

	/**
	 * Kept as an opaque string. Nothing here parses or compares it.
	 */
	private String marker;

	/**
	 * Nothing in this class sets the timestamp on save or update, so it changes only when
	 * setUpdatedAt is called.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date updatedAt;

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

	public String getMarker() {
		return marker;
	}

	public void setMarker(String marker) {
		this.marker = marker;
	}

	public Date getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(Date updatedAt) {
		this.updatedAt = updatedAt;
	}
}
