package com.galvedex.billing.job.service;

import com.galvedex.service.exceptions.JobException;

/**
 * Run Billing Processes
 */
public interface AccountBillingProcess {

    /**
     * Update Account Statement by running usage rating service, account statement update and account posting
     */
	public void processAccountStatements(String tenantId) throws JobException ;

	/**
	 * Run payment process
	 * @param Id
	 * @throws JobException
	 */
	public void processPayment(String Id) throws JobException ;

	/**
	 * Run account suspension and spend limit services
	 * @param Id
	 * @throws JobException
	 */
	public void processPostPayment(String Id) throws JobException ;
}
