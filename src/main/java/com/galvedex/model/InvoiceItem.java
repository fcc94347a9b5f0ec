/*
 * Maps one line of an invoice: its kind, description, amount, optional unit price and usage
 * quantity, its service period, and the product and subscription it charges for. Each item points
 * back to its invoice through the invoice join column, which owns the link behind
 * Invoice.invoiceItems. The usage constructor fills the service period with one date and takes the
 * description from the product.
 */
package com.galvedex.model;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A line of an invoice: a charge for a subscription or a product's usage, a discount, a tax, or one
 * of the invoice's totals.
 */
@Entity
@Table(name = "invoice_items")
public class InvoiceItem extends EntityBase {

	private static final long serialVersionUID = 1L;

	/** The kind of a line. */
	public enum ChargeType {
		/**
		 * Stored by constant name, so renaming a constant breaks rows already saved. chargeName is
		 * only the display label; the stored name of the last constant is "DebitNote", not the
		 * label.
		 */
		CHARGE("Charge"), DISCOUNT("Discount"), TAX("Tax"), TOTAL_CHARGES("Total Charges"),
		TOTAL_DISCOUNTS("Total Discounts"), TOTAL_TAX("Total Tax"), NET_TOTAL_CHARGES("Net Total Charges"),
		DebitNote("Debit Note");

		private final String chargeName;

		private ChargeType(String chargeName) {
			this.chargeName = chargeName;
		}

		public String getChargeName() {
			return chargeName;
		}
	}

	/**
	 * The owning side of the invoice link: an item is joined to its invoice only when this field
	 * is set.
	 */
	@ManyToOne
	@JoinColumn(name = "invoice_id")
	private Invoice invoice;

	/**
	 * A new item is a CHARGE unless a constructor or the setter says otherwise.
	 */
	@Enumerated(EnumType.STRING)
	private ChargeType chargeType = ChargeType.CHARGE;

	private String description;

	@Column(precision = 25, scale = 4)
	private BigDecimal amount = BigDecimal.ZERO;

	/**
	 * No constructor sets unitPrice, so it stays null until setUnitPrice is called.
	 */
	@Column(precision = 25, scale = 4)
	private BigDecimal unitPrice;

	/**
	 * Only the usage constructor sets this quantity; every other path leaves it null.
	 */
	@Column(precision = 25, scale = 4)
	private BigDecimal chargeableUsage;

	@Temporal(TemporalType.TIMESTAMP)
	private Date serviceStartDate;

	@Temporal(TemporalType.TIMESTAMP)
	private Date serviceEndDate;

	@ManyToOne
	@JoinColumn(name = "product_id")
	private Product product;

	@ManyToOne
	@JoinColumn(name = "subscription_id")
	private Subscription subscription;

	public InvoiceItem() {
	}

	public InvoiceItem(String description) {
		this.description = description;
	}

	/**
	 * Leaves description, product and subscription null.
	 */
	public InvoiceItem(Invoice invoice, ChargeType chargeType, BigDecimal amount, Date serviceStartDate,
			Date serviceEndDate) {
		this.invoice = invoice;
		this.chargeType = chargeType;
		this.amount = amount;
		this.serviceStartDate = serviceStartDate;
		this.serviceEndDate = serviceEndDate;
	}

	/** A usage charge: the amount for the quantity used of a product on one day. */
	public InvoiceItem(Invoice invoice, BigDecimal amount, BigDecimal chargeableUsage, ChargeType chargeType,
			Date usageDate, Product product, Subscription subscription) {
		// The usage date serves as both start and end, giving a one-day period. amount and
		// chargeableUsage are both BigDecimal, so swapping them at a call site still compiles.
		this(invoice, chargeType, amount, usageDate, usageDate);
		this.chargeableUsage = chargeableUsage;
		this.product = product;
		this.subscription = subscription;
		// With no product, description stays null.
		if (product != null) {
			this.description = product.getName();
		}
	}

	public Invoice getInvoice() {
		return invoice;
	}

	public void setInvoice(Invoice invoice) {
		this.invoice = invoice;
	}

	public ChargeType getChargeType() {
		return chargeType;
	}

	public void setChargeType(ChargeType chargeType) {
		this.chargeType = chargeType;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public BigDecimal getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(BigDecimal unitPrice) {
		this.unitPrice = unitPrice;
	}

	public BigDecimal getChargeableUsage() {
		return chargeableUsage;
	}

	public void setChargeableUsage(BigDecimal chargeableUsage) {
		this.chargeableUsage = chargeableUsage;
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

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public Subscription getSubscription() {
		return subscription;
	}

	public void setSubscription(Subscription subscription) {
		this.subscription = subscription;
	}
}
