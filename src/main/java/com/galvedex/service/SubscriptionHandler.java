package com.galvedex.service;

import com.pelvaro.cpbm.platform.model.UsageData;

import java.util.List;

/**
 * Description of a class whose purpose is to handle subscriptions for each provider
 */
public interface SubscriptionHandler  {

    /**
     * Maps a list of usage data against its corresponding subscription maps
     * 
     * @param usages
     */
    void map(List<UsageData> usages);

    /**
     * Initialize variables necessary for the processing 
     */
    void preProcess();

    /**
     * Sends the subscriptions for sync to CPBM service
     */
    void postProcess();

}
