package com.galvedex.event;

/**
 * An event about a reactivated tenant that topic subscribers can receive.
 */
public class TenantReactivation implements EventPayload {

	/**
	 * No fields: the consumer picks the subscriber's receive method by this type alone.
	 */
	private static final long serialVersionUID = 1L;
}
