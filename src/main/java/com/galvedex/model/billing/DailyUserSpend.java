/*
 * Holds one user's spend for one day in daily_user_spends, both adjusted and raw, with the
 * month-to-date totals as of that day. The public constructor rolls the day's amounts into the
 * owning UserSpendSummary first and then copies the summary's new totals, so each day row records
 * a running total that includes itself. Setters called afterwards change only this row, not the
 * summary.
 */
package com.galvedex.model.billing;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import com.galvedex.model.EntityBase;

/**
 * A user's spend on one day, with the month-to-date spend as of that day. Creating one adds its
 * amounts to the user's spend summary and attaches it there.
 */
@Entity
@Table(name = "daily_user_spends")
public class DailyUserSpend extends EntityBase {

	private static final long serialVersionUID = 1L;

	@ManyToOne
	@JoinColumn(name = "user_spend_summary_id")
	private UserSpendSummary userSpendSummary;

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

	@Temporal(TemporalType.TIMESTAMP)
	private Date updatedAt;

	/**
	 * For JPA only; no summary is updated.
	 */
	protected DailyUserSpend() {
	}

	/**
	 * Neither amount may be null, since both are added to the summary's totals, which must be
	 * non-null as well.
	 */
	public DailyUserSpend(UserSpendSummary userSpendSummary, Date spendDate, BigDecimal spendToday,
			BigDecimal rawSpendToday) {
		this.userSpendSummary = userSpendSummary;
		this.spendDate = spendDate;
		this.spendToday = spendToday;
		this.rawSpendToday = rawSpendToday;
		// Order matters: the summary is raised before the copy below. With a summary spendToMonth
		// of 40.00 and a spendToday of 15.00, the summary becomes 55.00 and this day stores 55.00.
		// Creating a second row for the same date adds its amounts again.
		userSpendSummary.setSpendToMonth(userSpendSummary.getSpendToMonth().add(spendToday));
		userSpendSummary.setRawSpendToMonth(userSpendSummary.getRawSpendToMonth().add(rawSpendToday));
		this.spendToMonth = userSpendSummary.getSpendToMonth();
		this.rawSpendToMonth = userSpendSummary.getRawSpendToMonth();
		// Appends to the summary's list, so that list grows in creation order.
		userSpendSummary.getDailyUserSpends().add(this);
	}

	public UserSpendSummary getUserSpendSummary() {
		return userSpendSummary;
	}

	public void setUserSpendSummary(UserSpendSummary userSpendSummary) {
		this.userSpendSummary = userSpendSummary;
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

	public Date getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(Date updatedAt) {
		this.updatedAt = updatedAt;
	}
}
