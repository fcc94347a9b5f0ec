package com.galvedex.service;

import com.pelvaro.cpbm.platform.model.ProductUsageData;
import com.pelvaro.cpbm.platform.model.UsageData;

import java.util.List;
import java.util.Map;

/**
 * A Strategy for mediation involves a category of data.
 * 
 * For example, there may be separate mediation logic for namespace 
 * or pagecount.
 * 
 */
public interface MediationStrategy {
	/**
	 * obtain charges for the given usage data.
	 * 
	 * @param usageData
	 * 
	 * @return map of usageData -> list of ProductUsageData.
	 */
	public Map<UsageData, List<ProductUsageData>> mediate(
			List<UsageData> usageData);

	/**
	 * Pre-processing step.
	 */
	public void preProcess();

	/**
	 * Post-processing step.
	 * 
	 */
	public void postProcess();
}
