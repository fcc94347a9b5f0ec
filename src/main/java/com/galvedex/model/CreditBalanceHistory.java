/*
 * Stores one entry of a tenant's credit balance history, tied to its tenant and stamped with its
 * creation time.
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
 * An entry in the history of a tenant's credit balance, listed newest first.
 */
@Entity
@Table(name = "credit_balance_histories")
public class CreditBalanceHistory extends EntityBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Many entries can point at the same tenant through the tenant_id column.
	 */
	@ManyToOne
	@JoinColumn(name = "tenant_id")
	private Tenant tenant;

	/**
	 * Set to the time of construction, so a new entry is stamped without a call to setCreatedAt. A
	 * caller can still replace it, for instance with an earlier time.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date createdAt = new Date();

	public Tenant getTenant() {
		return tenant;
	}

	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}
}
