package com.pelvaro.cpbm.billing.export.transform.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding for one invoice line. The type, unitPrice and chargeableUsage fields are XML
 * attributes, not child elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "amount", "description","unitPrice", "chargeableUsage"})
public class InvoiceItem {

	@XmlElement(name = "Amount")
	protected float amount;
	@XmlElement(name = "Description", required = true)
	protected String description;
	@XmlAttribute
	protected String type;
	// Primitive attributes are always written, so a missing source price appears as 0.0.
	@XmlAttribute
	protected float unitPrice;
	@XmlAttribute
	protected float chargeableUsage;
	
	public InvoiceItem() {

	}

	// This constructor leaves unitPrice and chargeableUsage at 0.
	public InvoiceItem(float amount, String description, String type) {
		super();
		this.amount = amount;
		this.description = description;
		this.type = type;
	}

	// The charge type, unit price and usage are each optional at the source. When one is null the
	// type stays null and the numbers stay 0. The amount is required and throws
	// NullPointerException if null.
	public InvoiceItem(com.galvedex.model.InvoiceItem invoiceItem) {
		super();
		
		this.setAmount(invoiceItem.getAmount().floatValue());
		this.setDescription(invoiceItem.getDescription());
		if(invoiceItem.getChargeType()!=null)
			this.setType(invoiceItem.getChargeType().getChargeName());
		if(invoiceItem.getUnitPrice()!=null)
			this.setUnitPrice(invoiceItem.getUnitPrice().floatValue());
		if(invoiceItem.getChargeableUsage()!=null)
			this.setChargeableUsage(invoiceItem.getChargeableUsage().floatValue());
	}

	/**
	 * Gets the value of the amount property.
	 * 
	 */
	public float getAmount() {
		return amount;
	}

	/**
	 * Sets the value of the amount property.
	 * 
	 */
	public void setAmount(float value) {
		this.amount = value;
	}

	/**
	 * Gets the value of the description property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the value of the description property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setDescription(String value) {
		this.description = value;
	}

	/**
	 * Gets the value of the type property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getType() {
		return type;
	}

	/**
	 * Sets the value of the type property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setType(String value) {
		this.type = value;
	}

	public float getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(float unitPrice) {
		this.unitPrice = unitPrice;
	}

	public float getChargeableUsage() {
		return chargeableUsage;
	}

	public void setChargeableUsage(float chargeableUsage) {
		this.chargeableUsage = chargeableUsage;
	}

}
