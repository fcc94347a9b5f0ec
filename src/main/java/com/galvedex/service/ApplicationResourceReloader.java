/*
 * Declares one initialize method with no arguments, no result and no checked exceptions.
 */
package com.galvedex.service;

public interface ApplicationResourceReloader {

	public void initialize();
}
