package com.galvedex.event;

/**
 * An event about a credit card fraud check that topic subscribers can receive.
 */
public class CreditCardFraudCheckEvent implements EventPayload {

	/**
	 * Fixed so sender and receiver agree while the class stays compatible.
	 */
	private static final long serialVersionUID = 1L;
}
