package com.galvedex.billing.job.service;

/**
 * Represents tasks to be performed as part of billing processes
 */
public interface BillingProcess {

	/**
	 * Process the associated billing task
	 * @param Id
	 */
	public void process(String Id);
	
}
