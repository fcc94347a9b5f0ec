/*
 * Maps a per-tenant cap on one resource type to the resource_limits table.
 */
package com.galvedex.model;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * The most of one resource type that a tenant may hold.
 */
@Entity
@Table(name = "resource_limits")
public class ResourceLimit extends EntityBase {

	private static final long serialVersionUID = 1L;

	@ManyToOne
	@JoinColumn(name = "tenant_id")
	private Tenant tenant;

	/**
	 * The resource type as a plain string, not an enum or entity, so callers must match it
	 * exactly.
	 */
	private String type;

	/**
	 * Boxed, so a limit row can exist with no maximum set.
	 */
	private Long max;

	public Tenant getTenant() {
		return tenant;
	}

	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Long getMax() {
		return max;
	}

	public void setMax(Long max) {
		this.max = max;
	}
}
