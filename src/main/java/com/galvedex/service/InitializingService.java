/*
 * Declares an initialize method that may throw any checked Exception to its caller.
 */
package com.galvedex.service;

public interface InitializingService {
	public void initialize() throws Exception;
}
