/*
 * Holds one day of a statement's account spend in daily_account_spends: adjusted and raw amounts
 * for the day and for the month so far, plus the statement's final charges. The public constructor
 * links the day to its statement, carries the month-to-date totals over from the statement's last
 * day entry, and appends itself to that list. The day's own amounts start at zero and are written
 * later through setters, which change no other object.
 */
package com.galvedex.model.billing;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import com.galvedex.model.EntityBase;

/**
 * The account's spend on one day of a statement, with the month-to-date spend and the statement's
 * final charges as of that day. A new day starts from the month-to-date spend of the day before it;
 * creating one attaches it to the statement.
 */
@Entity
@Table(name = "daily_account_spends")
public class DailyAccountSpend extends EntityBase {

	private static final long serialVersionUID = 1L;

	@ManyToOne
	@JoinColumn(name = "account_statement_id")
	private AccountStatement accountStatement;

	@Temporal(TemporalType.TIMESTAMP)
	private Date spendDate;

	@Column(precision = 25, scale = 4)
	private BigDecimal spendToday = BigDecimal.ZERO;

	@Column(precision = 25, scale = 4)
	private BigDecimal rawSpendToday = BigDecimal.ZERO;

	@Column(precision = 25, scale = 4)
	private BigDecimal spendToMonth = BigDecimal.ZERO;

	@Column(precision = 25, scale = 4)
	private BigDecimal rawSpendToMonth = BigDecimal.ZERO;

	@Column(precision = 25, scale = 4)
	private BigDecimal finalCharges = BigDecimal.ZERO;

	@Temporal(TemporalType.TIMESTAMP)
	private Date updatedAt;

	/**
	 * For JPA only; it leaves the statement link and the date null.
	 */
	protected DailyAccountSpend() {
	}

	public DailyAccountSpend(AccountStatement accountStatement, Date spendDate) {
		this.accountStatement = accountStatement;
		this.spendDate = spendDate;
		// This is the statement's own list, ordered by id when loaded, so its last element is the
		// most recently added day; days must be created in date order for the carried totals to
		// belong to the day before.
		List<DailyAccountSpend> accountSpends = accountStatement.getAccountSpends();
		if (!accountSpends.isEmpty()) {
			DailyAccountSpend previous = accountSpends.get(accountSpends.size() - 1);
			// Carried over, not added to: with a previous spendToMonth of 120.50 the new day
			// starts at 120.50 with spendToday 0, so whoever later sets spendToday must raise
			// spendToMonth too. On the first day both stay at zero.
			this.spendToMonth = previous.getSpendToMonth();
			this.rawSpendToMonth = previous.getRawSpendToMonth();
		}
		// A snapshot: debits or credits posted to the statement afterwards move its final charges
		// but not this value.
		this.finalCharges = accountStatement.getFinalCharges();
		accountSpends.add(this);
	}

	public AccountStatement getAccountStatement() {
		return accountStatement;
	}

	public void setAccountStatement(AccountStatement accountStatement) {
		this.accountStatement = accountStatement;
	}

	public Date getSpendDate() {
		return spendDate;
	}

	public void setSpendDate(Date spendDate) {
		this.spendDate = spendDate;
	}

	public BigDecimal getSpendToday() {
		return spendToday;
	}

	public void setSpendToday(BigDecimal spendToday) {
		this.spendToday = spendToday;
	}

	public BigDecimal getRawSpendToday() {
		return rawSpendToday;
	}

	public void setRawSpendToday(BigDecimal rawSpendToday) {
		this.rawSpendToday = rawSpendToday;
	}

	public BigDecimal getSpendToMonth() {
		return spendToMonth;
	}

	public void setSpendToMonth(BigDecimal spendToMonth) {
		this.spendToMonth = spendToMonth;
	}

	public BigDecimal getRawSpendToMonth() {
		return rawSpendToMonth;
	}

	public void setRawSpendToMonth(BigDecimal rawSpendToMonth) {
		this.rawSpendToMonth = rawSpendToMonth;
	}

	public BigDecimal getFinalCharges() {
		return finalCharges;
	}

	public void setFinalCharges(BigDecimal finalCharges) {
		this.finalCharges = finalCharges;
	}

	public Date getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(Date updatedAt) {
		this.updatedAt = updatedAt;
	}
}
