/*
 * Describes a failed payment as a JAXB-bound XML element built from a galvedex payment
 * transaction. The constructor wraps that transaction and its tenant in this package's
 * PaymentTransaction and Tenant elements. It also copies the transaction's type name and uuid, so
 * the failure record carries the transaction's own uuid.
 */
package com.pelvaro.cpbm.billing.export.transform.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "uuid", "tenant", "type", "paymentTransaction" })
public class PaymentFailure {

	@XmlElement(name = "Uuid", required = true)
	protected String uuid;
	@XmlElement(name = "Tenant", required = true)
	protected Tenant tenant;
	// With no name given, this field is written as a lowercase type element.
	@XmlElement(required = true)
	protected String type;
	@XmlElement(name = "PaymentTransaction", required = true)
	protected PaymentTransaction paymentTransaction;

	// The argument is not null-checked, so a null argument throws NullPointerException when it is
	// dereferenced.
	public PaymentFailure(com.galvedex.model.billing.PaymentTransaction paymentTransaction) {
		super();
		
		this.paymentTransaction = new PaymentTransaction(paymentTransaction);
		this.tenant = new Tenant(paymentTransaction.getTenant());
		// The transaction type is exported as the name of its enum constant.
		this.type = paymentTransaction.getType().name();
		this.uuid = paymentTransaction.getUuid();
	}

	// JAXB needs this no-argument constructor to create instances when unmarshalling.
	public PaymentFailure() {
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

}
