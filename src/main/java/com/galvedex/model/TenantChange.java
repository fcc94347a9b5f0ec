/*
 * Maps the tenant_changes table: one row for each recorded change, holding the tenant, the states
 * and account types before and after, a cause, an action name, a memo, and who made it and when.
 * The states and the cause are stored by name, while Tenant's own state column is stored by
 * ordinal.
 */
package com.galvedex.model;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A record of a change of a tenant's state or account type: from what to what, why, and by whom.
 */
@Entity
@Table(name = "tenant_changes")
public class TenantChange extends EntityBase {

	private static final long serialVersionUID = 1L;

	/** Why a tenant's state changed. */
	public enum StateChangeCause {
		/**
		 * Stored by name, so renaming a constant stops old rows from loading, while reordering the
		 * constants has no effect.
		 */
		PAYMENT_FAILURE, PAYMENT_FULFILLED, SPENDLIMIT_BREACHED, UNKNOWN
	}

	/** What was done to the tenant; recorded by name in the action column. */
	public enum Action {
		ACTIVATED, CONVERTED, LOCKED, SUSPENDED, TERMINATED
	}

	@ManyToOne
	@JoinColumn(name = "tenant_id")
	private Tenant tenant;

	/**
	 * Holds the constant's name, for example ACTIVE, not its ordinal 1 as in tenants.state;
	 * renaming a Tenant.State constant therefore affects these rows, while reordering affects only
	 * the tenants table.
	 */
	@Enumerated(EnumType.STRING)
	private Tenant.State oldState;

	@Enumerated(EnumType.STRING)
	private Tenant.State newState;

	@ManyToOne
	@JoinColumn(name = "old_account_type_id")
	private AccountType oldAccountType;

	@ManyToOne
	@JoinColumn(name = "new_account_type_id")
	private AccountType newAccountType;

	@Enumerated(EnumType.STRING)
	private StateChangeCause stateChangeCause;

	/**
	 * Held as a String, so any text is accepted here; this class does not check it against the
	 * Action enum.
	 */
	private String action;

	private String memo;

	/**
	 * Defaults to the moment the record object is constructed.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date createdAt = new Date();

	@ManyToOne
	@JoinColumn(name = "created_by")
	private User createdBy;

	public Tenant getTenant() {
		return tenant;
	}

	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}

	public Tenant.State getOldState() {
		return oldState;
	}

	public void setOldState(Tenant.State oldState) {
		this.oldState = oldState;
	}

	public Tenant.State getNewState() {
		return newState;
	}

	public void setNewState(Tenant.State newState) {
		this.newState = newState;
	}

	public AccountType getOldAccountType() {
		return oldAccountType;
	}

	public void setOldAccountType(AccountType oldAccountType) {
		this.oldAccountType = oldAccountType;
	}

	public AccountType getNewAccountType() {
		return newAccountType;
	}

	public void setNewAccountType(AccountType newAccountType) {
		this.newAccountType = newAccountType;
	}

	public StateChangeCause getStateChangeCause() {
		return stateChangeCause;
	}

	public void setStateChangeCause(StateChangeCause stateChangeCause) {
		this.stateChangeCause = stateChangeCause;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public User getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(User createdBy) {
		this.createdBy = createdBy;
	}
}
