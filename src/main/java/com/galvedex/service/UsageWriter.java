package com.galvedex.service;

import com.pelvaro.cpbm.platform.model.ProductUsageData;
import com.pelvaro.cpbm.platform.model.UsageData;

import java.util.List;
import java.util.Map;

/**
 * Writes metering data to the Ledger or upstream system
 */
public interface UsageWriter {

    /**
     * Writes the Usage data
     * map format is: UsageData > List of ProductUsageData
     * 
     * @param usages
     */
    public void write(Map<UsageData, List<ProductUsageData>> usages);

    /**
     * Any pre-processing required before the collector releases the data
     */
    public void preProcess();

    /**
     * Post processing that needs to take place after the collector is finished generating the usage data
     */
    public void postProcess();
}
