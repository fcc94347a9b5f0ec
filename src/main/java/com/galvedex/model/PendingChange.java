/*
 * Maps a tenant change that waits for a decision: its type, the target account type id or payment
 * info, a target date and a memo. It also records who decided it and when. state stays null while
 * the change waits. The target account type is kept only as an id; the entity itself sits in a
 * transient field that is never stored.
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
import javax.persistence.Transient;

/**
 * A change of a tenant (an account type conversion or new payment info) that waits for approval;
 * it is applied when approved and dropped when rejected.
 */
@Entity
@Table(name = "pending_changes")
public class PendingChange extends EntityBase {

	private static final long serialVersionUID = 1L;

	/** What the change would do. */
	public enum ChangeType {
		CONVERT_ACCOUNT_TYPE, CHANGE_PAYMENT_INFO
	}

	/** The decision taken on the change; none while it waits. */
	public enum State {
		APPROVED, REJECTED
	}

	@ManyToOne
	@JoinColumn(name = "tenant_id")
	private Tenant tenant;

	/**
	 * Stored by constant name, as is state below, so renaming a constant breaks stored rows.
	 */
	@Enumerated(EnumType.STRING)
	private ChangeType changeType;

	/**
	 * Null means no decision has been taken yet.
	 */
	@Enumerated(EnumType.STRING)
	private State state;

	/**
	 * Kept as a raw id, not a relation, so the database does not check that the account type
	 * exists.
	 */
	private Long targetAccountTypeId;

	/**
	 * Transient: it is not stored and is null after every load until setTargetAccountType is
	 * called.
	 */
	@Transient
	private AccountType targetAccountType;

	private String targetPaymentInfo;

	@Temporal(TemporalType.TIMESTAMP)
	private Date targetDate;

	private String memo;

	/**
	 * Set when the object is built, not when it is saved.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date createDate = new Date();

	@Temporal(TemporalType.TIMESTAMP)
	private Date stateChangedAt;

	/**
	 * stateChangedAt and stateChangedBy stay null until the change is approved or rejected.
	 */
	@ManyToOne
	@JoinColumn(name = "state_changed_by")
	private User stateChangedBy;

	public Tenant getTenant() {
		return tenant;
	}

	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}

	public ChangeType getChangeType() {
		return changeType;
	}

	public void setChangeType(ChangeType changeType) {
		this.changeType = changeType;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public Long getTargetAccountTypeId() {
		return targetAccountTypeId;
	}

	public void setTargetAccountTypeId(Long targetAccountTypeId) {
		this.targetAccountTypeId = targetAccountTypeId;
	}

	/** The account type named by targetAccountTypeId, once the service has looked it up. */
	public AccountType getTargetAccountType() {
		return targetAccountType;
	}

	/**
	 * Does not update targetAccountTypeId, and only the id is stored, so the caller must keep the
	 * two in step.
	 */
	public void setTargetAccountType(AccountType targetAccountType) {
		this.targetAccountType = targetAccountType;
	}

	public String getTargetPaymentInfo() {
		return targetPaymentInfo;
	}

	public void setTargetPaymentInfo(String targetPaymentInfo) {
		this.targetPaymentInfo = targetPaymentInfo;
	}

	public Date getTargetDate() {
		return targetDate;
	}

	public void setTargetDate(Date targetDate) {
		this.targetDate = targetDate;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public Date getStateChangedAt() {
		return stateChangedAt;
	}

	public void setStateChangedAt(Date stateChangedAt) {
		this.stateChangedAt = stateChangedAt;
	}

	public User getStateChangedBy() {
		return stateChangedBy;
	}

	public void setStateChangedBy(User stateChangedBy) {
		this.stateChangedBy = stateChangedBy;
	}
}
