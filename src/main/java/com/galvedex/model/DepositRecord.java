/*
 * Maps one deposit paid by a tenant: the amount, when it was received and the user who recorded
 * it.
 */
package com.galvedex.model;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A deposit a tenant paid (its account type may require one before activation), and who recorded
 * it.
 */
@Entity
@Table(name = "deposit_records")
public class DepositRecord extends EntityBase {

	private static final long serialVersionUID = 1L;

	@ManyToOne
	@JoinColumn(name = "tenant_id")
	private Tenant tenant;

	/**
	 * The amount is stored as a decimal of up to 25 digits with 4 after the point, so 1250.5 is
	 * kept as 1250.5000 and extra fraction digits cannot be stored.
	 */
	@Column(precision = 25, scale = 4)
	private BigDecimal amount;

	/**
	 * Defaults to the time the object is built; setReceivedOn records a deposit that arrived
	 * earlier.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date receivedOn = new Date();

	/**
	 * The user who entered the record, stored as a link in the recorded_by column.
	 */
	@ManyToOne
	@JoinColumn(name = "recorded_by")
	private User recordedBy;

	public Tenant getTenant() {
		return tenant;
	}

	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public Date getReceivedOn() {
		return receivedOn;
	}

	public void setReceivedOn(Date receivedOn) {
		this.receivedOn = receivedOn;
	}

	public User getRecordedBy() {
		return recordedBy;
	}

	public void setRecordedBy(User recordedBy) {
		this.recordedBy = recordedBy;
	}
}
