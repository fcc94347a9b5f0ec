/*
 * Holds one invoice as a JAXB-bound XML element and fills it by copying an invoice from the
 * galvedex domain model. The copy constructor reads each domain value, narrows amounts to float
 * and enum states to their names, and passes line items and the subscription to the InvoiceItems
 * and Subscription constructors, which build the nested elements. Because of field access, JAXB
 * writes the fields directly in the order fixed by propOrder, so the getters and setters serve
 * only Java callers.
 */
package com.pelvaro.cpbm.billing.export.transform.model;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Every name in propOrder must match a declared field, and every mapped field must be listed;
 * adding a field without adding it here makes JAXB reject the class when the context is built.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "uuid", "generationDate", "serviceStartDate", "serviceEndDate", "postedAt", "state",
        "rawAmount", "discount", "subTotal", "tax", "finalAmount", "subscription", "invoiceItems" })
public class Invoice {

	// With no @XmlElement name, this field is written as a lowercase uuid element, unlike the
	// capitalised names of the other fields.
	protected String uuid;
	@XmlElement(name = "GenerationDate")
	@XmlSchemaType(name = "dateTime")
	protected Date generationDate;
	@XmlElement(name = "ServiceStartDate")
	@XmlSchemaType(name = "dateTime")
	protected Date serviceStartDate;
	@XmlElement(name = "ServiceEndDate")
	@XmlSchemaType(name = "dateTime")
	protected Date serviceEndDate;
	@XmlElement(name = "PostedAt")
	@XmlSchemaType(name = "dateTime")
	protected Date postedAt;
	@XmlElement(name = "State")
	protected String state;
	// Amounts use boxed Float, so an unset value stays null and, by JAXB's default, its element is
	// left out instead of being written as zero.
	@XmlElement(name = "RawAmount")
	protected Float rawAmount;
	@XmlElement(name = "Discount")
	protected Float discount;
	@XmlElement(name = "SubTotal")
	protected Float subTotal;
	@XmlElement(name = "Tax")
	protected Float tax;
	@XmlElement(name = "FinalAmount")
	protected Float finalAmount;
	@XmlElement(name = "Subscription")
	protected Subscription subscription;
	@XmlElement(name = "InvoiceItems")
	protected InvoiceItems invoiceItems;

	// JAXB needs this no-argument constructor to create instances when unmarshalling.
	public Invoice() {
	}

	public Invoice(com.galvedex.model.Invoice invoice) {
		super();
		
		// Each amount getter is dereferenced directly, so a null discount, amount, raw amount,
		// subtotal or tax throws NullPointerException, and floatValue() rounds each value to float
		// precision.
		this.setDiscount(invoice.getDiscountAmount().floatValue());
		this.setFinalAmount(invoice.getAmount().floatValue());
		// getGeneratedOn() is unwrapped with getTime() to get the Date that the dateTime element
		// needs.
		this.setGenerationDate(invoice.getGeneratedOn().getTime());
		this.setInvoiceItems(new InvoiceItems(invoice.getInvoiceItems()));
		this.setPostedAt(invoice.getPostedAt());
		this.setRawAmount(invoice.getRawAmount().floatValue());
		this.setServiceEndDate(invoice.getServiceEndDate());
		this.setServiceStartDate(invoice.getServiceStartDate());
		// The state is exported as the name() of its enum constant.
		this.setState(invoice.getState().name());
		this.setSubscription(new Subscription(invoice.getSubscription()));
		this.setSubTotal(invoice.getSubTotal().floatValue());
		this.setTax(invoice.getTaxAmount().floatValue());
		this.setUuid(invoice.getUuid());
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String value) {
		this.uuid = value;
	}

	public Date getGenerationDate() {
		return generationDate;
	}

	public void setGenerationDate(Date value) {
		this.generationDate = value;
	}

	public Date getServiceStartDate() {
		return serviceStartDate;
	}

	public void setServiceStartDate(Date value) {
		this.serviceStartDate = value;
	}

	public Date getServiceEndDate() {
		return serviceEndDate;
	}

	public void setServiceEndDate(Date value) {
		this.serviceEndDate = value;
	}

	public Date getPostedAt() {
		return postedAt;
	}

	public void setPostedAt(Date value) {
		this.postedAt = value;
	}

	public String getState() {
		return state;
	}

	public void setState(String value) {
		this.state = value;
	}

	public Float getRawAmount() {
		return rawAmount;
	}

	public void setRawAmount(Float value) {
		this.rawAmount = value;
	}

	public Float getDiscount() {
		return discount;
	}

	public void setDiscount(Float value) {
		this.discount = value;
	}

	public Float getSubTotal() {
		return subTotal;
	}

	public void setSubTotal(Float value) {
		this.subTotal = value;
	}

	public Float getTax() {
		return tax;
	}

	public void setTax(Float value) {
		this.tax = value;
	}

	public Float getFinalAmount() {
		return finalAmount;
	}

	public void setFinalAmount(Float value) {
		this.finalAmount = value;
	}

	public Subscription getSubscription() {
		return subscription;
	}

	public void setSubscription(Subscription value) {
		this.subscription = value;
	}

	public InvoiceItems getInvoiceItems() {
		return invoiceItems;
	}

	public void setInvoiceItems(InvoiceItems value) {
		this.invoiceItems = value;
	}

}
