package com.pelvaro.cpbm.billing.export.transform.model;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding for an account statement export. Field access means JAXB reads the fields directly,
 * so the getters and setters play no part in marshalling. The empty type name makes this an
 * anonymous schema type, and propOrder fixes the child element order in the output. Any new field
 * must be added to propOrder, or JAXB will reject the class when it builds the context.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "uuid", "tenant", "state", "startDate", "endDate", "postedAt", "balanceForward",
        "newCharges", "credits", "discounts", "totalTaxes", "finalCharges", "subscriptionCharges", "utilityCharges",
        "renewalCharges", "invoices" })
public class AccountStatement {

	// This is the only element without an explicit name, so it is written under the field name
	// "uuid" in lower case, unlike the capitalised siblings.
	@XmlElement(required = true)
	protected String uuid;
	@XmlElement(name = "Tenant", required = true)
	protected Tenant tenant;
	@XmlElement(name = "State", required = true)
	protected String state;
	@XmlElement(name = "StartDate", required = true)
	@XmlSchemaType(name = "dateTime")
	protected Date startDate;
	@XmlElement(name = "EndDate", required = true)
	@XmlSchemaType(name = "dateTime")
	protected Date endDate;
	@XmlElement(name = "PostedAt", required = true)
	@XmlSchemaType(name = "dateTime")
	protected Date postedAt;
	// Primitive floats are always marshalled, so an absent source value and a zero both appear as
	// 0.0 in the XML.
	@XmlElement(name = "BalanceForward")
	protected float balanceForward;
	@XmlElement(name = "NewCharges")
	protected float newCharges;
	// The source-statement constructor never sets this field, so it is always 0 unless setCredits
	// is called.
	@XmlElement(name = "Credits")
	protected float credits;
	@XmlElement(name = "Discounts")
	protected float discounts;
	@XmlElement(name = "TotalTaxes")
	protected float totalTaxes;
	@XmlElement(name = "FinalCharges")
	protected float finalCharges;
	@XmlElement(name = "SubscriptionCharges")
	protected float subscriptionCharges;
	@XmlElement(name = "UtilityCharges")
	protected float utilityCharges;
	@XmlElement(name = "RenewalCharges")
	protected float renewalCharges;
	@XmlElement(name = "Invoices", required = true)
	protected Invoices invoices;

	// No-arg constructor required by JAXB for unmarshalling.
	public AccountStatement() {
	}

	// Copies a domain statement into the export form. Every source amount except the balance
	// forward is dereferenced without a null check, so a null amount, state or tenant throws
	// NullPointerException. Converting BigDecimal to float can lose precision on large or finely
	// scaled amounts.
	public AccountStatement(com.galvedex.model.billing.AccountStatement accountStatement) {
		super();
		// A missing balance forward becomes 0 rather than failing. When the record is present, its
		// balance amount must still be non-null.
		this.setBalanceForward(accountStatement.getBalanceForward() == null ? 0f : accountStatement.getBalanceForward().getBalanceAmount().floatValue());
		this.setDiscounts(accountStatement.getDiscounts().floatValue());
		this.setEndDate(accountStatement.getBillingPeriodEndDate());
		this.setFinalCharges(accountStatement.getFinalCharges().floatValue());
		// Builds the nested invoice list from the same statement. getInvoices() on the source must
		// not return null.
		this.setInvoices(new Invoices(accountStatement));
		this.setNewCharges(accountStatement.getNewCharges().floatValue());
		this.setPostedAt(accountStatement.getPostedAt());
		this.setRenewalCharges(accountStatement.getRenewalCharges().floatValue());
		this.setStartDate(accountStatement.getBillingPeriodStartDate());
		this.setState(accountStatement.getState().name());
		this.setSubscriptionCharges(accountStatement.getSubscriptionCharges().floatValue());
		// The source "taxes" value is exported under the TotalTaxes name.
		this.setTotalTaxes(accountStatement.getTaxes().floatValue());
		this.setTenant(new Tenant(accountStatement.getTenant()));
		this.setUtilityCharges(accountStatement.getUtilityCharges().floatValue());
		this.setUuid(accountStatement.getUuid());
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

	public String getState() {
		return state;
	}

	public void setState(String value) {
		this.state = value;
	}

	/**
	 * Gets the value of the startDate property.
	 * 
	 * @return possible object is {@link Date }
	 * 
	 */
	public Date getStartDate() {
		return startDate;
	}

	/**
	 * Sets the value of the startDate property.
	 * 
	 * @param value
	 *            allowed object is {@link Date }
	 * 
	 */
	public void setStartDate(Date value) {
		this.startDate = value;
	}

	/**
	 * Gets the value of the endDate property.
	 * 
	 * @return possible object is {@link Date }
	 * 
	 */
	public Date getEndDate() {
		return endDate;
	}

	/**
	 * Sets the value of the endDate property.
	 * 
	 * @param value
	 *            allowed object is {@link Date }
	 * 
	 */
	public void setEndDate(Date value) {
		this.endDate = value;
	}

	/**
	 * Gets the value of the postedAt property.
	 * 
	 * @return possible object is {@link Date }
	 * 
	 */
	public Date getPostedAt() {
		return postedAt;
	}

	/**
	 * Sets the value of the postedAt property.
	 * 
	 * @param value
	 *            allowed object is {@link Date }
	 * 
	 */
	public void setPostedAt(Date value) {
		this.postedAt = value;
	}

	/**
	 * Gets the value of the balanceForward property.
	 * 
	 */
	public float getBalanceForward() {
		return balanceForward;
	}

	/**
	 * Sets the value of the balanceForward property.
	 * 
	 */
	public void setBalanceForward(float value) {
		this.balanceForward = value;
	}

	/**
	 * Gets the value of the newCharges property.
	 * 
	 */
	public float getNewCharges() {
		return newCharges;
	}

	/**
	 * Sets the value of the newCharges property.
	 * 
	 */
	public void setNewCharges(float value) {
		this.newCharges = value;
	}

	/**
	 * Gets the value of the credits property.
	 * 
	 */
	public float getCredits() {
		return credits;
	}

	/**
	 * Sets the value of the credits property.
	 * 
	 */
	public void setCredits(float value) {
		this.credits = value;
	}

	/**
	 * Gets the value of the discounts property.
	 * 
	 */
	public float getDiscounts() {
		return discounts;
	}

	/**
	 * Sets the value of the discounts property.
	 * 
	 */
	public void setDiscounts(float value) {
		this.discounts = value;
	}

	/**
	 * Gets the value of the totalTaxes property.
	 * 
	 */
	public float getTotalTaxes() {
		return totalTaxes;
	}

	/**
	 * Sets the value of the totalTaxes property.
	 * 
	 */
	public void setTotalTaxes(float value) {
		this.totalTaxes = value;
	}

	/**
	 * Gets the value of the finalCharges property.
	 * 
	 */
	public float getFinalCharges() {
		return finalCharges;
	}

	/**
	 * Sets the value of the finalCharges property.
	 * 
	 */
	public void setFinalCharges(float value) {
		this.finalCharges = value;
	}

	/**
	 * Gets the value of the subscriptionCharges property.
	 * 
	 */
	public float getSubscriptionCharges() {
		return subscriptionCharges;
	}

	/**
	 * Sets the value of the subscriptionCharges property.
	 * 
	 */
	public void setSubscriptionCharges(float value) {
		this.subscriptionCharges = value;
	}

	/**
	 * Gets the value of the utilityCharges property.
	 * 
	 */
	public float getUtilityCharges() {
		return utilityCharges;
	}

	/**
	 * Sets the value of the utilityCharges property.
	 * 
	 */
	public void setUtilityCharges(float value) {
		this.utilityCharges = value;
	}

	/**
	 * Gets the value of the renewalCharges property.
	 * 
	 */
	public float getRenewalCharges() {
		return renewalCharges;
	}

	/**
	 * Sets the value of the renewalCharges property.
	 * 
	 */
	public void setRenewalCharges(float value) {
		this.renewalCharges = value;
	}

	/**
	 * Gets the value of the invoices property.
	 * 
	 * @return possible object is {@link Invoices }
	 * 
	 */
	public Invoices getInvoices() {
		return invoices;
	}

	/**
	 * Sets the value of the invoices property.
	 * 
	 * @param value
	 *            allowed object is {@link Invoices }
	 * 
	 */
	public void setInvoices(Invoices value) {
		this.invoices = value;
	}

}
