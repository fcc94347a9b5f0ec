/*
 * Maps one sales ledger entry onto a single table shared by its subclasses, which are told apart
 * by the record_kind column. A record is built from its account statement, which also supplies its
 * tenant, together with its kind, amount, memo and the invoice and payment transaction it
 * concerns. The balance after the record, the voided flag and the cancelling record are set
 * afterwards through setters. Each instance gets a random uuid and a creation time when it is
 * made, so a new record has both before it is saved.
 */
package com.galvedex.model.billing;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import com.galvedex.model.EntityBase;
import com.galvedex.model.Invoice;
import com.galvedex.model.Tenant;

/**
 * A record of the sales ledger of a tenant, posted to an account statement: a debit for a posted
 * invoice or a credit for a payment or credit. It keeps the account's balance after it (in credit
 * sign). A voided record stays in the ledger, replaced by a new one; a cancelled one points to the
 * record that reversed it.
 */
@Entity(name = "salesledgerrecords")
@Table(name = "salesledgerrecords")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "record_kind")
public abstract class SalesLedgerRecord extends EntityBase {

	private static final long serialVersionUID = 1L;

	/** Kind of a ledger record: INVOICE for debits, the others for payments and credits. */
	public enum Type {
		/**
		 * The column keeps the constant's name because the field is mapped with EnumType.STRING,
		 * so renaming a constant leaves stored rows that no longer load; the label in brackets is
		 * only for display.
		 */
		INVOICE("Invoice"), ADJUSTMENT("Adjustment"), AUTO("Auto Payment"), MANUAL("Manual Payment"),
		NOTIONAL("Notional"), RECORD("Record"), SERVICE_CREDIT("Service Credit");

		/**
		 * getName returns this label, while the built-in name() still returns the constant: AUTO
		 * gives "Auto Payment" from getName and "AUTO" from name().
		 */
		private final String name;

		private Type(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	private String uuid = UUID.randomUUID().toString();

	/**
	 * The constructor copies this from the statement, but setAccountStatement does not change it,
	 * so moving a record to another statement through the setter keeps the old tenant.
	 */
	@ManyToOne
	@JoinColumn(name = "tenant_id")
	private Tenant tenant;

	@ManyToOne
	@JoinColumn(name = "account_statement_id")
	private AccountStatement accountStatement;

	@ManyToOne
	@JoinColumn(name = "invoice_id")
	private Invoice invoice;

	@ManyToOne
	@JoinColumn(name = "payment_transaction_id")
	private PaymentTransaction paymentTransaction;

	@Enumerated(EnumType.STRING)
	private Type type;

	/**
	 * With precision 25 and scale 4, a value has at most 21 digits before the point and 4 after,
	 * so 12.5 is stored as 12.5000.
	 */
	@Column(precision = 25, scale = 4)
	private BigDecimal transactionAmount = BigDecimal.ZERO;

	/**
	 * The constructor leaves this at zero; the balance after this record comes only through
	 * setBalanceAmount.
	 */
	@Column(precision = 25, scale = 4)
	private BigDecimal balanceAmount = BigDecimal.ZERO;

	@Column(length = 1024)
	private String memo;

	private boolean voided;

	/**
	 * Holds the other record itself, joined through cancellation_ref_id in the same table, so it
	 * may be of any subclass.
	 */
	@ManyToOne
	@JoinColumn(name = "cancellation_ref_id")
	private SalesLedgerRecord cancellationReferenceId;

	@Temporal(TemporalType.TIMESTAMP)
	private Date createdAt = new Date();

	protected SalesLedgerRecord() {
	}

	/**
	 * The statement must not be null, because its tenant is read at once; the amount given
	 * replaces the zero default, and that includes null.
	 */
	protected SalesLedgerRecord(AccountStatement accountStatement, Type type, BigDecimal transactionAmount,
			String memo, Invoice invoice, PaymentTransaction paymentTransaction) {
		this.accountStatement = accountStatement;
		this.tenant = accountStatement.getTenant();
		this.type = type;
		this.transactionAmount = transactionAmount;
		this.memo = memo;
		this.invoice = invoice;
		this.paymentTransaction = paymentTransaction;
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

	public AccountStatement getAccountStatement() {
		return accountStatement;
	}

	public void setAccountStatement(AccountStatement accountStatement) {
		this.accountStatement = accountStatement;
	}

	public Invoice getInvoice() {
		return invoice;
	}

	public void setInvoice(Invoice invoice) {
		this.invoice = invoice;
	}

	public PaymentTransaction getPaymentTransaction() {
		return paymentTransaction;
	}

	public void setPaymentTransaction(PaymentTransaction paymentTransaction) {
		this.paymentTransaction = paymentTransaction;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public BigDecimal getTransactionAmount() {
		return transactionAmount;
	}

	public void setTransactionAmount(BigDecimal transactionAmount) {
		this.transactionAmount = transactionAmount;
	}

	public BigDecimal getBalanceAmount() {
		return balanceAmount;
	}

	public void setBalanceAmount(BigDecimal balanceAmount) {
		this.balanceAmount = balanceAmount;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public boolean isVoided() {
		return voided;
	}

	public void setVoided(boolean voided) {
		this.voided = voided;
	}

	/** The record that cancelled this one, or null. */
	public SalesLedgerRecord getCancellationReferenceId() {
		return cancellationReferenceId;
	}

	public void setCancellationReferenceId(SalesLedgerRecord cancellationReferenceId) {
		this.cancellationReferenceId = cancellationReferenceId;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}
}
