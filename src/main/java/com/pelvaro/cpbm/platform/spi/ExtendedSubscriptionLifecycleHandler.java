/*
 * Extends SubscriptionLifecycleHandler with one abstract method that returns a subscription's
 * configuration as string key and value pairs.
 */
package com.pelvaro.cpbm.platform.spi;

import com.galvedex.model.Subscription;

import java.util.Map;

public abstract class ExtendedSubscriptionLifecycleHandler implements SubscriptionLifecycleHandler {
    public abstract Map<String, String> getConfigurationData(Subscription subscription);    
}
