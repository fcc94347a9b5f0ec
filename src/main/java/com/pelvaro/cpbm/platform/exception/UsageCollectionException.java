/*
 * Checked exception declared by the usage collection methods, built from either a cause or a
 * message.
 */
package com.pelvaro.cpbm.platform.exception;

public class UsageCollectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public UsageCollectionException(Throwable cause){
		super(cause);
	}
	
	public UsageCollectionException(String message){
	    super(message);
	}
}
