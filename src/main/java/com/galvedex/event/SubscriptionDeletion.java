package com.galvedex.event;

/**
 * An event about a deleted subscription that topic subscribers can receive.
 */
public class SubscriptionDeletion implements EventPayload {

	/**
	 * No fields: the consumer picks the subscriber's receive method by this type alone.
	 */
	private static final long serialVersionUID = 1L;
}
