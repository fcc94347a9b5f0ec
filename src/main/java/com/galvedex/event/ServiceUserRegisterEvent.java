package com.galvedex.event;

/**
 * An event about a user's registration on a service instance that topic subscribers can receive.
 */
public class ServiceUserRegisterEvent implements EventPayload {

	/**
	 * No fields: the consumer picks the subscriber's receive method by this type alone.
	 */
	private static final long serialVersionUID = 1L;
}
