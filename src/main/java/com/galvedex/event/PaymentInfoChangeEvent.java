package com.galvedex.event;

/**
 * An event about a change of a tenant's payment info that topic subscribers can receive.
 */
public class PaymentInfoChangeEvent implements EventPayload {

	/**
	 * No fields: the consumer picks the subscriber's receive method by this type alone.
	 */
	private static final long serialVersionUID = 1L;
}
