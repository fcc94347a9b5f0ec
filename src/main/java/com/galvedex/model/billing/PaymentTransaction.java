/*
 * Records one payment-gateway call for a tenant in payment_transactions: which operation it was,
 * its progress, the two amounts, and the gateway's id, time, status code and memo. All fields are
 * set through setters after the no-argument constructor; only uuid and createdAt get values on
 * construction. A SalesLedgerCreditRecord can refer to one of these when it posts a credit.
 */
package com.galvedex.model.billing;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import com.galvedex.model.EntityBase;
import com.galvedex.model.Tenant;

/**
 * A call of a tenant's payment to the payment gateway (authorisation, capture, charge, chargeback)
 * and its outcome: the gateway's transaction id and the amount it transacted.
 */
@Entity
@Table(name = "payment_transactions")
public class PaymentTransaction extends EntityBase {

	private static final long serialVersionUID = 1L;

	/** Progress of a transaction at the gateway. */
	public enum State {
		IN_PROGRESS, COMPLETED, ERRORED
	}

	/** The gateway operation. */
	public enum Type {
		AUTHORIZATION, CANCEL_AUTHORIZATION, CAPTURE, CHARGE, CHARGE_BACK
	}

	/**
	 * A fresh random UUID for every new instance, an identifier apart from the database id;
	 * setUuid replaces it.
	 */
	private String uuid = UUID.randomUUID().toString();

	@ManyToOne
	@JoinColumn(name = "tenant_id")
	private Tenant tenant;

	/**
	 * Type and state are stored by constant name and have no default, so both are null until set;
	 * renaming a constant would strand rows that hold the old name.
	 */
	@Enumerated(EnumType.STRING)
	private Type type;

	@Enumerated(EnumType.STRING)
	private State state;

	/**
	 * Both amounts keep four decimal places and start null, unlike the statement totals that start
	 * at zero, so callers doing arithmetic on them must check for null.
	 */
	@Column(precision = 25, scale = 4)
	private BigDecimal amount;

	@Column(precision = 25, scale = 4)
	private BigDecimal transactedAmount;

	private String transactionId;

	@Temporal(TemporalType.TIMESTAMP)
	private Date transactionTime;

	private String statusCode;

	/**
	 * The column holds at most 1024 characters, and nothing here shortens a longer memo.
	 */
	@Column(length = 1024)
	private String memo;

	/**
	 * Set when the object is constructed, so it records when the instance was made, not when it
	 * was saved.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date createdAt = new Date();

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public Tenant getTenant() {
		return tenant;
	}

	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public BigDecimal getTransactedAmount() {
		return transactedAmount;
	}

	public void setTransactedAmount(BigDecimal transactedAmount) {
		this.transactedAmount = transactedAmount;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public Date getTransactionTime() {
		return transactionTime;
	}

	public void setTransactionTime(Date transactionTime) {
		this.transactionTime = transactionTime;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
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
}
