package com.galvedex.event;

/**
 * An event about a cloud service that topic subscribers can receive.
 */
public class CloudServiceEvent implements EventPayload {

	/**
	 * Fixed so sender and receiver agree while the class stays compatible.
	 */
	private static final long serialVersionUID = 1L;
}
