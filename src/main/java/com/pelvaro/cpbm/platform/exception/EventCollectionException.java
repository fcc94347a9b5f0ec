/*
 * Checked exception declared by EventCollector.listEvents, built from either a cause or a message.
 */
package com.pelvaro.cpbm.platform.exception;


public class EventCollectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public EventCollectionException(Throwable cause) {
		super(cause);
	}
	
	public EventCollectionException(String message) {
        super(message);
    }
}
