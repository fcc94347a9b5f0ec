package com.galvedex.event;

/**
 * An event about a resource that could not be provisioned that topic subscribers can receive.
 */
public class ProvisionResourceFailedEvent implements EventPayload {

	/**
	 * No fields: the consumer picks the subscriber's receive method by this type alone.
	 */
	private static final long serialVersionUID = 1L;
}
