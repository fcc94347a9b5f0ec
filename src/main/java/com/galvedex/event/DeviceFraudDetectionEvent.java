package com.galvedex.event;

/**
 * An event about a device fraud detection that topic subscribers can receive.
 */
public class DeviceFraudDetectionEvent implements EventPayload {

	/**
	 * Fixed so sender and receiver agree while the class stays compatible.
	 */
	private static final long serialVersionUID = 1L;
}
