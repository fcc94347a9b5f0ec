package com.galvedex.model.billing;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Version;

import com.galvedex.model.CurrencyValue;
import com.galvedex.model.EntityBase;
import com.galvedex.model.Invoice;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.utils.DateUtils;

/**
 * The statement of a tenant's account for one billing period: its invoices, the sales ledger records
 * posted to it (each debit and credit moves the final charges), the spend per day and per user, and
 * the totals by kind. A statement is provisional until the period is over and it is posted.
 */
@Entity
@Table(name = "account_statements")
public class AccountStatement extends EntityBase {

	private static final long serialVersionUID = 1L;

	/** A statement is provisional while its period runs, then posted. */
	public enum State {
		PROVISIONAL, POSTED
	}

	/** The properties that statement lists can be sorted by. */
	public enum OrderBy {
		BILLING_PERIOD_START_DATE("billingPeriodStartDate"), BILLING_PERIOD_END_DATE("billingPeriodEndDate"),
		POSTED_AT("postedAt");

		private final String fieldName;

		private OrderBy(String fieldName) {
			this.fieldName = fieldName;
		}

		public String getFieldName() {
			return fieldName;
		}
	}

	/**
	 * Managed by JPA: a commit over a statement changed meanwhile by another transaction fails
	 * instead of overwriting it.
	 */
	@Version
	private Long version;

	/**
	 * Assigned at construction; a loaded statement gets the stored value instead.
	 */
	private String uuid = UUID.randomUUID().toString();

	@ManyToOne
	@JoinColumn(name = "tenant_id")
	private Tenant tenant;

	@Temporal(TemporalType.TIMESTAMP)
	private Date billingPeriodStartDate;

	@Temporal(TemporalType.TIMESTAMP)
	private Date billingPeriodEndDate;

	/**
	 * Every new statement starts provisional.
	 */
	@Enumerated(EnumType.STRING)
	private State state = State.PROVISIONAL;

	@Temporal(TemporalType.TIMESTAMP)
	private Date postedAt;

	@ManyToOne
	@JoinColumn(name = "currency_id")
	private CurrencyValue currency;

	@ManyToOne
	@JoinColumn(name = "balance_forward_id")
	private SalesLedgerRecord balanceForward;

	/**
	 * All amounts keep four decimal places, e.g. 12.3456, and start at zero rather than null.
	 */
	@Column(precision = 25, scale = 4)
	private BigDecimal balanceForwardAmount = BigDecimal.ZERO;

	/**
	 * Moved only by post here: up by each debit, down by each credit.
	 */
	@Column(precision = 25, scale = 4)
	private BigDecimal finalCharges = BigDecimal.ZERO;

	@Column(precision = 25, scale = 4)
	private BigDecimal subscriptionCharges = BigDecimal.ZERO;

	@Column(precision = 25, scale = 4)
	private BigDecimal utilityCharges = BigDecimal.ZERO;

	@Column(precision = 25, scale = 4)
	private BigDecimal renewalCharges = BigDecimal.ZERO;

	@Column(precision = 25, scale = 4)
	private BigDecimal credits = BigDecimal.ZERO;

	@Column(precision = 25, scale = 4)
	private BigDecimal discounts = BigDecimal.ZERO;

	@Column(precision = 25, scale = 4)
	private BigDecimal taxes = BigDecimal.ZERO;

	@Column(precision = 25, scale = 4)
	private BigDecimal amountToBeSettled = BigDecimal.ZERO;

	private boolean settled;

	private boolean dueInvoicesPaid;

	/**
	 * The invoice side owns the link, so an invoice added to this set alone is not linked in the
	 * database; use addInvoice.
	 */
	@OneToMany(mappedBy = "accountStatement", cascade = CascadeType.ALL)
	@javax.persistence.OrderBy("id")
	private Set<Invoice> invoices = new LinkedHashSet<Invoice>();

	@OneToMany(mappedBy = "accountStatement", cascade = CascadeType.ALL)
	@javax.persistence.OrderBy("id")
	private List<SalesLedgerRecord> salesLedgerRecords = new ArrayList<SalesLedgerRecord>();

	@OneToMany(mappedBy = "accountStatement", cascade = CascadeType.ALL)
	@javax.persistence.OrderBy("id")
	private List<UserSpendSummary> userSpendSummary = new ArrayList<UserSpendSummary>();

	@OneToMany(mappedBy = "accountStatement", cascade = CascadeType.ALL)
	@javax.persistence.OrderBy("id")
	private List<DailyAccountSpend> accountSpends = new ArrayList<DailyAccountSpend>();

	public AccountStatement() {
	}

	public AccountStatement(Tenant tenant, Date billingPeriodStartDate, Date billingPeriodEndDate) {
		this.tenant = tenant;
		this.billingPeriodStartDate = billingPeriodStartDate;
		this.billingPeriodEndDate = billingPeriodEndDate;
	}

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

	public Date getBillingPeriodStartDate() {
		return billingPeriodStartDate;
	}

	public void setBillingPeriodStartDate(Date billingPeriodStartDate) {
		this.billingPeriodStartDate = billingPeriodStartDate;
	}

	public Date getBillingPeriodEndDate() {
		return billingPeriodEndDate;
	}

	public void setBillingPeriodEndDate(Date billingPeriodEndDate) {
		this.billingPeriodEndDate = billingPeriodEndDate;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public Date getPostedAt() {
		return postedAt;
	}

	public void setPostedAt(Date postedAt) {
		this.postedAt = postedAt;
	}

	public CurrencyValue getCurrency() {
		return currency;
	}

	public void setCurrency(CurrencyValue currency) {
		this.currency = currency;
	}

	public SalesLedgerRecord getBalanceForward() {
		return balanceForward;
	}

	public void setBalanceForward(SalesLedgerRecord balanceForward) {
		this.balanceForward = balanceForward;
	}

	public BigDecimal getBalanceForwardAmount() {
		return balanceForwardAmount;
	}

	public void setBalanceForwardAmount(BigDecimal balanceForwardAmount) {
		this.balanceForwardAmount = balanceForwardAmount;
	}

	public BigDecimal getFinalCharges() {
		return finalCharges;
	}

	public void setFinalCharges(BigDecimal finalCharges) {
		this.finalCharges = finalCharges;
	}

	public BigDecimal getSubscriptionCharges() {
		return subscriptionCharges;
	}

	public void setSubscriptionCharges(BigDecimal subscriptionCharges) {
		this.subscriptionCharges = subscriptionCharges;
	}

	public BigDecimal getUtilityCharges() {
		return utilityCharges;
	}

	public void setUtilityCharges(BigDecimal utilityCharges) {
		this.utilityCharges = utilityCharges;
	}

	public BigDecimal getRenewalCharges() {
		return renewalCharges;
	}

	public void setRenewalCharges(BigDecimal renewalCharges) {
		this.renewalCharges = renewalCharges;
	}

	public BigDecimal getCredits() {
		return credits;
	}

	public void setCredits(BigDecimal credits) {
		this.credits = credits;
	}

	public BigDecimal getDiscounts() {
		return discounts;
	}

	public void setDiscounts(BigDecimal discounts) {
		this.discounts = discounts;
	}

	public BigDecimal getTaxes() {
		return taxes;
	}

	public void setTaxes(BigDecimal taxes) {
		this.taxes = taxes;
	}

	/** The charges posted in this period: the sum of the statement's debit records still in force. */
	public BigDecimal getNewCharges() {
		// Credits do not count here, unlike in finalCharges; debits of 100 and 30 with a credit of
		// 20 give 130 here and 110 in finalCharges.
		BigDecimal newCharges = BigDecimal.ZERO;
		for (SalesLedgerDebitRecord debitRecord : getSalesLedgerDebitRecords()) {
			newCharges = newCharges.add(debitRecord.getTransactionAmount());
		}
		return newCharges;
	}

	public BigDecimal getAmountToBeSettled() {
		return amountToBeSettled;
	}

	public void setAmountToBeSettled(BigDecimal amountToBeSettled) {
		this.amountToBeSettled = amountToBeSettled;
	}

	public boolean isSettled() {
		return settled;
	}

	public void setSettled(boolean settled) {
		this.settled = settled;
	}

	public boolean isDueInvoicesPaid() {
		return dueInvoicesPaid;
	}

	public void setDueInvoicesPaid(boolean dueInvoicesPaid) {
		this.dueInvoicesPaid = dueInvoicesPaid;
	}

	public Set<Invoice> getInvoices() {
		return invoices;
	}

	public void setInvoices(Set<Invoice> invoices) {
		this.invoices = invoices;
	}

	/** Adds an invoice to this statement. */
	public void addInvoice(Invoice invoice) {
		// Sets the owning side first, since the mapping is owned by the invoice's
		// accountStatement.
		invoice.setAccountStatement(this);
		invoices.add(invoice);
	}

	/** The invoices of one user on this statement. */
	public Set<Invoice> getInvoices(User user) {
		Set<Invoice> userInvoices = new LinkedHashSet<Invoice>();
		for (Invoice invoice : invoices) {
			// A null user matches only invoices with no user; users with no id match only the same
			// instance.
			if (isSame(user, invoice.getUser())) {
				userInvoices.add(invoice);
			}
		}
		return userInvoices;
	}

	/** The renewal invoices on this statement that are not removed. */
	public Set<Invoice> getRenewalInvoices() {
		Set<Invoice> renewalInvoices = new LinkedHashSet<Invoice>();
		for (Invoice invoice : invoices) {
			// Constant first so an invoice with no type is skipped instead of throwing.
			if (Invoice.Type.Renewal.equals(invoice.getType()) && invoice.getRemoved() == null) {
				renewalInvoices.add(invoice);
			}
		}
		return renewalInvoices;
	}

	public List<SalesLedgerRecord> getSalesLedgerRecords() {
		return salesLedgerRecords;
	}

	public void setSalesLedgerRecords(List<SalesLedgerRecord> salesLedgerRecords) {
		this.salesLedgerRecords = salesLedgerRecords;
	}

	/** The debit records of this statement that are not voided, in posting order. */
	public List<SalesLedgerDebitRecord> getSalesLedgerDebitRecords() {
		List<SalesLedgerDebitRecord> debitRecords = new ArrayList<SalesLedgerDebitRecord>();
		for (SalesLedgerRecord record : salesLedgerRecords) {
			if (record instanceof SalesLedgerDebitRecord && !record.isVoided()) {
				debitRecords.add((SalesLedgerDebitRecord) record);
			}
		}
		return debitRecords;
	}

	/**
	 * Appends a record to the ledger of this statement and moves the final charges by its amount:
	 * up for a debit, down for a credit. The record keeps the balance after it, in credit sign.
	 */
	void post(SalesLedgerRecord record, boolean debit) {
		// A missing amount counts as zero, so the record is still appended.
		BigDecimal amount = record.getTransactionAmount() == null ? BigDecimal.ZERO : record.getTransactionAmount();
		finalCharges = debit ? finalCharges.add(amount) : finalCharges.subtract(amount);
		// Credit sign: charges 100 and a debit of 50 give finalCharges 150 and a balance of -150;
		// a credit of 30 then gives 120 and -120.
		record.setBalanceAmount(finalCharges.negate());
		// The record's constructor already set its statement, which the mappedBy link needs.
		salesLedgerRecords.add(record);
	}

	public List<UserSpendSummary> getUserSpendSummary() {
		return userSpendSummary;
	}

	public void setUserSpendSummary(List<UserSpendSummary> userSpendSummary) {
		this.userSpendSummary = userSpendSummary;
	}

	/** The spend summary of one user on this statement, or null when the user has none. */
	public UserSpendSummary getSpendSummaryByUser(User user) {
		// Returns the first summary that matches; later duplicates are never seen.
		for (UserSpendSummary summary : userSpendSummary) {
			if (isSame(user, summary.getUser())) {
				return summary;
			}
		}
		return null;
	}

	public List<DailyAccountSpend> getAccountSpends() {
		return accountSpends;
	}

	public void setAccountSpends(List<DailyAccountSpend> accountSpends) {
		this.accountSpends = accountSpends;
	}

	/** The account's spend record of the day of the given date, or null when there is none. */
	public DailyAccountSpend getAccountSpend(Date date) {
		for (DailyAccountSpend accountSpend : accountSpends) {
			if (DateUtils.isSameDay(accountSpend.getSpendDate(), date)) {
				return accountSpend;
			}
		}
		return null;
	}

	/** Days of the billing period from the given date to its end, both days counted. */
	public Integer getDaysLeftInBillingPeriodForDate(Date date) {
		return DateUtils.getDaysBetweenDatesInclusive(date, billingPeriodEndDate);
	}

	/** Days of the billing period, both ends counted. */
	public Integer getTotalDaysInBillingPeriod() {
		return DateUtils.getDifferenceInDaysInclusive(billingPeriodStartDate, billingPeriodEndDate);
	}

	/**
	 * True for the same instance, or for two users with the same non-null id; unsaved distinct
	 * users never match.
	 */
	private static boolean isSame(User user, User other) {
		if (user == other) {
			return true;
		}
		return user != null && other != null && user.getId() != null && user.getId().equals(other.getId());
	}
}
