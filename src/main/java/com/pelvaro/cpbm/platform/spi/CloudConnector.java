/*
 * Widest connector contract. On top of the account and user handlers from Connector, it returns
 * event and usage collectors, a metadata registry, subscription, view and SSO handlers, and API
 * handlers looked up by name.
 */
package com.pelvaro.cpbm.platform.spi;

import java.util.Map;

public interface CloudConnector extends Connector{

    public EventCollector getEventCollector();

    public MetadataRegistry getMetadataRegistry();

    public SubscriptionLifecycleHandler getSubscriptionLifecycleHandler();

    public UsageCollector getUsageCollector();

    public Map<String, String> getAPIHandles();

    public APIHandler getAPIHandler(String api);

	public ViewResolver getViewResolver();
	
	public SsoHandler getSSOHandler();

}
