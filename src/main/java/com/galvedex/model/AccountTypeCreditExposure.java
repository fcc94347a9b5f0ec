/*
 * Stores one account type's credit limit in one currency as a row of account_type_credit_exposure,
 * together with who created it and when. AccountType.getLimitCreditExposure finds these rows by
 * currency code through its mapped list.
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
 * The credit an account type extends in one currency: the spend limit given to its tenants that
 * pay in that currency.
 */
@Entity
@Table(name = "account_type_credit_exposure")
public class AccountTypeCreditExposure extends EntityBase {

	private static final long serialVersionUID = 1L;

	/**
	 * This is the owning side of AccountType's credit exposure list, so this field alone decides
	 * which account type the row belongs to.
	 */
	@ManyToOne
	@JoinColumn(name = "account_type_id")
	private AccountType accountType;

	@ManyToOne
	@JoinColumn(name = "currency_value_id")
	private CurrencyValue currencyValue;

	/**
	 * Up to 21 digits before the decimal point and 4 after it.
	 */
	@Column(precision = 25, scale = 4)
	private BigDecimal limitCreditExposure;

	/**
	 * Defaults to the moment the object is constructed; when the row is loaded, JPA overwrites it
	 * with the stored value.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date createdAt = new Date();

	@ManyToOne
	@JoinColumn(name = "created_by")
	private User createdBy;

	/**
	 * JPA needs the no-argument constructor to build instances when it loads rows.
	 */
	public AccountTypeCreditExposure() {
	}

	/**
	 * Leaves the limit null, so until setLimitCreditExposure is called, a lookup for this currency
	 * returns null.
	 */
	public AccountTypeCreditExposure(AccountType accountType, CurrencyValue currencyValue, User createdBy) {
		this.accountType = accountType;
		this.currencyValue = currencyValue;
		this.createdBy = createdBy;
	}

	public AccountType getAccountType() {
		return accountType;
	}

	public void setAccountType(AccountType accountType) {
		this.accountType = accountType;
	}

	public CurrencyValue getCurrencyValue() {
		return currencyValue;
	}

	public void setCurrencyValue(CurrencyValue currencyValue) {
		this.currencyValue = currencyValue;
	}

	public BigDecimal getLimitCreditExposure() {
		return limitCreditExposure;
	}

	public void setLimitCreditExposure(BigDecimal limitCreditExposure) {
		this.limitCreditExposure = limitCreditExposure;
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
