package com.galvedex.model;

/**
 * The payment details given with an account type conversion: a credit card, or other payment
 * info. It is passed to the tenant service and not stored as such.
 */
public class BillingInfo {

	/**
	 * Either field may be null; this class is not an entity, so nothing here persists it.
	 */
	private CreditCard creditCard;

	private String paymentInfo;

	public BillingInfo() {
	}

	public BillingInfo(CreditCard creditCard, String paymentInfo) {
		this.creditCard = creditCard;
		this.paymentInfo = paymentInfo;
	}

	public CreditCard getCreditCard() {
		return creditCard;
	}

	public void setCreditCard(CreditCard creditCard) {
		this.creditCard = creditCard;
	}

	public String getPaymentInfo() {
		return paymentInfo;
	}

	public void setPaymentInfo(String paymentInfo) {
		this.paymentInfo = paymentInfo;
	}
}
