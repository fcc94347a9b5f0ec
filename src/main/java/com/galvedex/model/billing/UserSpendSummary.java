/*
 * Holds one user's spend for one account statement as two running amounts and a list of per-day
 * records. The public constructor links the summary to its statement in both directions.
 * getUserSpend picks a day's record from the list by comparing calendar days.
 */
package com.galvedex.model.billing;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import com.galvedex.model.EntityBase;
import com.galvedex.model.User;
import com.galvedex.utils.DateUtils;

/**
 * A user's spend on an account statement: the month-to-date totals and a record per day. Creating
 * one attaches it to the statement.
 */
@Entity
@Table(name = "user_spend_summaries")
public class UserSpendSummary extends EntityBase {

	private static final long serialVersionUID = 1L;

	@ManyToOne
	@JoinColumn(name = "account_statement_id")
	private AccountStatement accountStatement;

	@ManyToOne
	@JoinColumn(name = "user_id")
	private User user;

	@Column(precision = 25, scale = 4)
	private BigDecimal spendToMonth = BigDecimal.ZERO;

	@Column(precision = 25, scale = 4)
	private BigDecimal rawSpendToMonth = BigDecimal.ZERO;

	/**
	 * Saving or deleting the summary cascades to its daily records, which load ordered by id
	 * rather than by spend date.
	 */
	@OneToMany(mappedBy = "userSpendSummary", cascade = CascadeType.ALL)
	@OrderBy("id")
	private List<DailyUserSpend> dailyUserSpends = new ArrayList<DailyUserSpend>();

	protected UserSpendSummary() {
	}

	/**
	 * The statement and its summary list must not be null. Each call adds one more entry, so
	 * building a second summary for the same user and statement leaves both in the list.
	 */
	public UserSpendSummary(AccountStatement accountStatement, User user) {
		this.accountStatement = accountStatement;
		this.user = user;
		accountStatement.getUserSpendSummary().add(this);
	}

	public AccountStatement getAccountStatement() {
		return accountStatement;
	}

	public void setAccountStatement(AccountStatement accountStatement) {
		this.accountStatement = accountStatement;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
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

	public List<DailyUserSpend> getDailyUserSpends() {
		return dailyUserSpends;
	}

	public void setDailyUserSpends(List<DailyUserSpend> dailyUserSpends) {
		this.dailyUserSpends = dailyUserSpends;
	}

	/** The user's spend record of the day of the given date, or null when there is none. */
	public DailyUserSpend getUserSpend(Date date) {
		// A linear scan that returns the first record falling on the same day, so when two records
		// share a day the later one is never returned.
		for (DailyUserSpend dailyUserSpend : dailyUserSpends) {
			if (DateUtils.isSameDay(dailyUserSpend.getSpendDate(), date)) {
				return dailyUserSpend;
			}
		}
		return null;
	}
}
