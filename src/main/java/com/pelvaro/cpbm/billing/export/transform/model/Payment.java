package com.pelvaro.cpbm.billing.export.transform.model;

import com.galvedex.model.billing.SalesLedgerCreditRecord;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * JAXB binding for a payment, built from a sales ledger credit record. The statement and invoice
 * are exported as uuid-only references, not full documents.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "uuid", "tenant", "type", "transactionAmount", "memo", "accountStatement", "invoice",
        "paymentTransaction" })
public class Payment {

	// The type and memo elements have no explicit name, so they are written lower-case as "type"
	// and "memo".
	@XmlElement(name = "Uuid", required = true)
	protected String uuid;
	@XmlElement(name = "Tenant", required = true)
	protected Tenant tenant;
	@XmlElement(required = true)
	protected String type;
	// Stays 0 when the source amount is null, so a missing amount and a zero amount cannot be told
	// apart in the XML.
	@XmlElement(name = "TransactionAmount")
	protected float transactionAmount;
	@XmlElement(required = true)
	protected String memo;
	@XmlElement(name = "AccountStatement", required = true)
	protected Payment.AccountStatement accountStatement;
	@XmlElement(name = "Invoice", required = true)
	protected Payment.Invoice invoice;
	@XmlElement(name = "PaymentTransaction", required = true)
	protected PaymentTransaction paymentTransaction;

	// Optional links (statement, invoice, transaction, amount) are copied only when present, and
	// the related elements are then left out despite being marked required. The record's type must
	// be non-null, or the constructor throws.
	public Payment(SalesLedgerCreditRecord salesLedgerCreditRecord) {
		super();

		if (salesLedgerCreditRecord.getAccountStatement() != null) {
			// Resolves to the nested Payment.AccountStatement, not the top-level model class. Only
			// the uuid attribute is set, and the text value stays null.
			this.accountStatement = new AccountStatement();
			this.accountStatement.uuid = salesLedgerCreditRecord.getAccountStatement().getUuid();
		}
		if (salesLedgerCreditRecord.getInvoice() != null) {
			// Resolves to the nested Payment.Invoice, so this is a reference that carries only a
			// uuid attribute.
			this.invoice = new Invoice();
			this.invoice.uuid = salesLedgerCreditRecord.getInvoice().getUuid();
		}
		this.memo = salesLedgerCreditRecord.getMemo();
		if(salesLedgerCreditRecord.getPaymentTransaction() != null)
			this.paymentTransaction = new PaymentTransaction(salesLedgerCreditRecord.getPaymentTransaction());
		this.tenant = new Tenant(salesLedgerCreditRecord.getTenant());
		if(salesLedgerCreditRecord.getTransactionAmount() != null)
			this.transactionAmount = salesLedgerCreditRecord.getTransactionAmount().floatValue();
		this.type = salesLedgerCreditRecord.getType().getName();
		this.uuid = salesLedgerCreditRecord.getUuid();
	}

	// No-arg constructor required by JAXB.
	public Payment() {
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String value) {
		this.uuid = value;
	}

	public Tenant getTenant() {
		return tenant;
	}

	public void setTenant(Tenant value) {
		this.tenant = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String value) {
		this.type = value;
	}

	public float getTransactionAmount() {
		return transactionAmount;
	}

	public void setTransactionAmount(float value) {
		this.transactionAmount = value;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String value) {
		this.memo = value;
	}

	/**
	 * Gets the value of the accountStatement property.
	 * 
	 * @return possible object is {@link Payment.AccountStatement }
	 * 
	 */
	public Payment.AccountStatement getAccountStatement() {
		return accountStatement;
	}

	/**
	 * Sets the value of the accountStatement property.
	 * 
	 * @param value
	 *            allowed object is {@link Payment.AccountStatement }
	 * 
	 */
	public void setAccountStatement(Payment.AccountStatement value) {
		this.accountStatement = value;
	}

	/**
	 * Gets the value of the invoice property.
	 * 
	 * @return possible object is {@link Payment.Invoice }
	 * 
	 */
	public Payment.Invoice getInvoice() {
		return invoice;
	}

	/**
	 * Sets the value of the invoice property.
	 * 
	 * @param value
	 *            allowed object is {@link Payment.Invoice }
	 * 
	 */
	public void setInvoice(Payment.Invoice value) {
		this.invoice = value;
	}

	/**
	 * Gets the value of the paymentTransaction property.
	 * 
	 * @return possible object is {@link PaymentTransaction }
	 * 
	 */
	public PaymentTransaction getPaymentTransaction() {
		return paymentTransaction;
	}

	/**
	 * Sets the value of the paymentTransaction property.
	 * 
	 * @param value
	 *            allowed object is {@link PaymentTransaction }
	 * 
	 */
	public void setPaymentTransaction(PaymentTransaction value) {
		this.paymentTransaction = value;
	}

	// Reference element: the uuid goes in an attribute, with optional text content from value.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "value" })
	public static class AccountStatement {

		@XmlValue
		protected String value;
		@XmlAttribute
		protected String uuid;

		/**
		 * Gets the value of the value property.
		 * 
		 * @return possible object is {@link String }
		 * 
		 */
		public String getValue() {
			return value;
		}

		/**
		 * Sets the value of the value property.
		 * 
		 * @param value
		 *            allowed object is {@link String }
		 * 
		 */
		public void setValue(String value) {
			this.value = value;
		}

		/**
		 * Gets the value of the uuid property.
		 * 
		 * @return possible object is {@link String }
		 * 
		 */
		public String getUuid() {
			return uuid;
		}

		/**
		 * Sets the value of the uuid property.
		 * 
		 * @param value
		 *            allowed object is {@link String }
		 * 
		 */
		public void setUuid(String value) {
			this.uuid = value;
		}

	}

	// Same reference shape as AccountStatement, holding a uuid attribute and optional text.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "value" })
	public static class Invoice {

		@XmlValue
		protected String value;
		@XmlAttribute
		protected String uuid;

		/**
		 * Gets the value of the value property.
		 * 
		 * @return possible object is {@link String }
		 * 
		 */
		public String getValue() {
			return value;
		}

		/**
		 * Sets the value of the value property.
		 * 
		 * @param value
		 *            allowed object is {@link String }
		 * 
		 */
		public void setValue(String value) {
			this.value = value;
		}

		/**
		 * Gets the value of the uuid property.
		 * 
		 * @return possible object is {@link String }
		 * 
		 */
		public String getUuid() {
			return uuid;
		}

		/**
		 * Sets the value of the uuid property.
		 * 
		 * @param value
		 *            allowed object is {@link String }
		 * 
		 */
		public void setUuid(String value) {
			this.uuid = value;
		}

	}

}
