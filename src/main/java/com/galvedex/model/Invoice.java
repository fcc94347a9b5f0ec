/*
 * Maps one invoice row: its tenant, user, account statement and optional subscription, its type
 * and state, six money amounts and its service period. Its items live in their own table, owned by
 * InvoiceItem.invoice, and are reached through invoiceItems, which cascades every persistence
 * operation to them. A new instance starts Provisional, with every amount zero, a random uuid, and
 * creation and generation times set to the moment it is constructed. The amounts are stored as set
 * and are not derived from the items here.
 */
package com.galvedex.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import com.galvedex.model.billing.AccountStatement;

/**
 * An invoice of a user on an account statement: its items (charges, discounts, taxes and their
 * totals) and the amounts they add up to. It stays provisional until it is posted to the ledger.
 */
@Entity
@Table(name = "invoices")
public class Invoice extends EntityBase {

	private static final long serialVersionUID = 1L;

	/** What an invoice is for. */
	public enum Type {
		Subscription, Renewal, CloseOut, DebitNote
	}

	/** Whether an invoice is posted to the ledger yet. */
	public enum InvoiceState {
		Provisional, Posted
	}

	/**
	 * A fresh random value is made for every instance built in memory. setUuid replaces it, so a
	 * stored invoice keeps the uuid it was saved with.
	 */
	private String uuid = UUID.randomUUID().toString();

	private String invoiceHandle;

	@ManyToOne
	@JoinColumn(name = "tenant_id")
	private Tenant tenant;

	@ManyToOne
	@JoinColumn(name = "user_id")
	private User user;

	@ManyToOne
	@JoinColumn(name = "account_statement_id")
	private AccountStatement accountStatement;

	@ManyToOne
	@JoinColumn(name = "subscription_id")
	private Subscription subscription;

	@Enumerated(EnumType.STRING)
	private Type type;

	/**
	 * Enum columns here are stored by constant name, so renaming a constant of Type or
	 * InvoiceState breaks reading rows already saved with the old name.
	 */
	@Enumerated(EnumType.STRING)
	private InvoiceState state = InvoiceState.Provisional;

	/**
	 * Each amount column holds up to 25 digits, 4 of them after the point, e.g. 12.3456. Every
	 * amount starts at zero rather than null, so sums over a new invoice need no null checks.
	 */
	@Column(precision = 25, scale = 4)
	private BigDecimal amount = BigDecimal.ZERO;

	@Column(precision = 25, scale = 4)
	private BigDecimal amountDue = BigDecimal.ZERO;

	@Column(precision = 25, scale = 4)
	private BigDecimal rawAmount = BigDecimal.ZERO;

	@Column(precision = 25, scale = 4)
	private BigDecimal subTotal = BigDecimal.ZERO;

	@Column(precision = 25, scale = 4)
	private BigDecimal discountAmount = BigDecimal.ZERO;

	@Column(precision = 25, scale = 4)
	private BigDecimal taxAmount = BigDecimal.ZERO;

	/**
	 * createdAt and generatedOn both take the current time when the object is built, not when it
	 * is saved. generatedOn is a Calendar, so it carries its time zone.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date createdAt = new Date();

	@Temporal(TemporalType.TIMESTAMP)
	private Calendar generatedOn = Calendar.getInstance();

	@Temporal(TemporalType.TIMESTAMP)
	private Date serviceStartDate;

	@Temporal(TemporalType.TIMESTAMP)
	private Date serviceEndDate;

	@Temporal(TemporalType.TIMESTAMP)
	private Date postedAt;

	@Temporal(TemporalType.TIMESTAMP)
	private Date removed;

	/**
	 * Cascade ALL means persisting, merging or removing the invoice does the same to these items.
	 * The join column belongs to InvoiceItem.invoice, so adding an item to this list without
	 * setting its invoice stores no link. Loaded items are sorted by id.
	 */
	@OneToMany(mappedBy = "invoice", cascade = CascadeType.ALL)
	@OrderBy("id")
	private List<InvoiceItem> invoiceItems = new ArrayList<InvoiceItem>();

	public Invoice() {
	}

	/**
	 * Leaves subscription null, state Provisional and every amount zero. The caller sets these
	 * afterwards.
	 */
	public Invoice(Tenant tenant, User user, AccountStatement accountStatement, Date serviceStartDate,
			Date serviceEndDate, Type type, String invoiceHandle) {
		this.tenant = tenant;
		this.user = user;
		this.accountStatement = accountStatement;
		this.serviceStartDate = serviceStartDate;
		this.serviceEndDate = serviceEndDate;
		this.type = type;
		this.invoiceHandle = invoiceHandle;
	}

	/**
	 * Takes the tenant from the user, so user must not be null. Both service dates stay null.
	 */
	public Invoice(User user, AccountStatement accountStatement, Type type, String invoiceHandle) {
		this(user.getTenant(), user, accountStatement, null, null, type, invoiceHandle);
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getInvoiceHandle() {
		return invoiceHandle;
	}

	public void setInvoiceHandle(String invoiceHandle) {
		this.invoiceHandle = invoiceHandle;
	}

	public Tenant getTenant() {
		return tenant;
	}

	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public AccountStatement getAccountStatement() {
		return accountStatement;
	}

	public void setAccountStatement(AccountStatement accountStatement) {
		this.accountStatement = accountStatement;
	}

	public Subscription getSubscription() {
		return subscription;
	}

	public void setSubscription(Subscription subscription) {
		this.subscription = subscription;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public InvoiceState getState() {
		return state;
	}

	public void setState(InvoiceState state) {
		this.state = state;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public BigDecimal getAmountDue() {
		return amountDue;
	}

	public void setAmountDue(BigDecimal amountDue) {
		this.amountDue = amountDue;
	}

	public BigDecimal getRawAmount() {
		return rawAmount;
	}

	public void setRawAmount(BigDecimal rawAmount) {
		this.rawAmount = rawAmount;
	}

	public BigDecimal getSubTotal() {
		return subTotal;
	}

	public void setSubTotal(BigDecimal subTotal) {
		this.subTotal = subTotal;
	}

	public BigDecimal getDiscountAmount() {
		return discountAmount;
	}

	public void setDiscountAmount(BigDecimal discountAmount) {
		this.discountAmount = discountAmount;
	}

	public BigDecimal getTaxAmount() {
		return taxAmount;
	}

	public void setTaxAmount(BigDecimal taxAmount) {
		this.taxAmount = taxAmount;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public Calendar getGeneratedOn() {
		return generatedOn;
	}

	public void setGeneratedOn(Calendar generatedOn) {
		this.generatedOn = generatedOn;
	}

	public Date getServiceStartDate() {
		return serviceStartDate;
	}

	public void setServiceStartDate(Date serviceStartDate) {
		this.serviceStartDate = serviceStartDate;
	}

	public Date getServiceEndDate() {
		return serviceEndDate;
	}

	public void setServiceEndDate(Date serviceEndDate) {
		this.serviceEndDate = serviceEndDate;
	}

	public Date getPostedAt() {
		return postedAt;
	}

	public void setPostedAt(Date postedAt) {
		this.postedAt = postedAt;
	}

	public Date getRemoved() {
		return removed;
	}

	public void setRemoved(Date removed) {
		this.removed = removed;
	}

	/**
	 * Returns the live list, not a copy, so changes to it change this invoice's items.
	 */
	public List<InvoiceItem> getInvoiceItems() {
		return invoiceItems;
	}

	/**
	 * Replaces the list without setting each item's invoice field, which is what actually links an
	 * item to this invoice.
	 */
	public void setInvoiceItems(List<InvoiceItem> invoiceItems) {
		this.invoiceItems = invoiceItems;
	}
}
