package com.galvedex.model;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The trial of a tenant registered with a trial code: until when it runs and where it stands.
 */
@Entity
@Table(name = "trial_accounts")
public class TrialAccount extends EntityBase {

	private static final long serialVersionUID = 1L;

	/**
	 * State of a trial. Stored by ordinal: TrialServiceImpl compares the state column with the
	 * ordinals of EXPIRED and CONVERTED. A new trial is ACTIVE.
	 */
	public enum State {
		/**
		 * New constants go at the end. Inserting or reordering constants changes the meaning of
		 * stored rows and of the ordinals TrialServiceImpl compares.
		 */
		ACTIVE, SUSPENDED, EXPIRED, CONVERTED
	}

	/**
	 * One to one: a tenant has at most one trial.
	 */
	@OneToOne
	@JoinColumn(name = "tenant_id")
	private Tenant tenant;

	@Enumerated(EnumType.ORDINAL)
	private State state = State.ACTIVE;

	@Temporal(TemporalType.TIMESTAMP)
	private Date expiryDate;

	/**
	 * Not set automatically. Whoever changes the state sets it.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastChange;

	public Tenant getTenant() {
		return tenant;
	}

	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public Date getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate;
	}

	public Date getLastChange() {
		return lastChange;
	}

	public void setLastChange(Date lastChange) {
		this.lastChange = lastChange;
	}
}
