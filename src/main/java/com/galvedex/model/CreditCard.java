package com.galvedex.model;

/**
 * A credit card as handed to the payment gateway, with its billing address. The portal does not
 * store card data; the gateway keeps it.
 */
public class CreditCard {

	private String creditCardNumber;

	private Address creditCardAddress;

	public String getCreditCardNumber() {
		return creditCardNumber;
	}

	public void setCreditCardNumber(String creditCardNumber) {
		this.creditCardNumber = creditCardNumber;
	}

	public Address getCreditCardAddress() {
		return creditCardAddress;
	}

	public void setCreditCardAddress(Address creditCardAddress) {
		this.creditCardAddress = creditCardAddress;
	}
}
