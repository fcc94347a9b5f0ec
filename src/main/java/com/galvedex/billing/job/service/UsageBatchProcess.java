package com.galvedex.billing.job.service;

import com.pelvaro.cpbm.platform.model.UsageResultSet;
import com.pelvaro.cpbm.platform.spi.UsageCollector;
import com.galvedex.service.exceptions.UsageException;

import java.util.Date;

/**
 * Process usage based on a collection request
 */
public interface UsageBatchProcess {

	/**
	 * Process preliminary operations before usage collection 
	 */
	void preProcess();
	
	/**
	 * Post process operations of usage collection. This is called only after all the collections are done. 
	 */
	void postProcess();
	
	/**
	 * Processes a batch of usage of a service instance, from the last marker up to the end date.
	 * @param usageCollector
	 * @param lastMarker
	 * @param endDate
	 * @param serviceInstanceUuid
	 * @return
	 * @throws UsageException
	 */
	UsageResultSet processUsageBatch(UsageCollector usageCollector, String lastMarker, Date endDate,String serviceInstanceUuid) throws UsageException ;
	
}
