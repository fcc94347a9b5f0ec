/*
 * Reads the custom field prefixes for tenants, users and subscriptions from the custom properties
 * stream that CustomizationResourceService supplies. It registers each prefix with CustomProxy
 * against its model class. initialize fills the three fields and overwrites any values given
 * through the setters.
 */
package com.galvedex.internal.service.impl;

import com.pelvaro.cpbm.access.proxy.CustomProxy;

import com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService;
import com.galvedex.internal.service.CustomPropertyInitializerService;
import com.galvedex.internal.service.CustomizationInitializerService;
import com.galvedex.model.Subscription;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;

import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("customPropertyInitializerService")
public class CustomPropertyInitializerServiceImpl implements
		CustomPropertyInitializerService, CustomizationInitializerService {

	private static final Logger LOGGER = Logger
			.getLogger(CustomPropertyInitializerServiceImpl.class);

	private String tenantCustomFieldPrefix;
	private String userCustomFieldPrefix; 
	private String subscriptionCustomFieldPrefix;

	public String getTenantCustomFieldPrefix() {
		return tenantCustomFieldPrefix;
	}

	public void setTenantCustomFieldPrefix(String tenantCustomFieldPrefix) {
		this.tenantCustomFieldPrefix = tenantCustomFieldPrefix;
	}

	public String getUserCustomFieldPrefix() {
		return userCustomFieldPrefix;
	}

	public void setUserCustomFieldPrefix(String userCustomFieldPrefix) {
		this.userCustomFieldPrefix = userCustomFieldPrefix;
	}

	public String getSubscriptionCustomFieldPrefix() {
		return subscriptionCustomFieldPrefix;
	}

	public void setSubscriptionCustomFieldPrefix(
			String subscriptionCustomFieldPrefix) {
		this.subscriptionCustomFieldPrefix = subscriptionCustomFieldPrefix;
	}

	@Autowired
    private CustomizationResourceService customizationResourceService;

	
	@Override
	public void initialize() {
		LOGGER.debug("####Initializing Custom Properties start");
		Properties properties = new Properties();
		try {
			// If reading the stream fails, the stack trace is printed, no prefix or mapping is
			// set, and initialize still returns normally.
			properties.load(customizationResourceService.getCustomProperties());
			// getProperty yields null for a missing key, and that null is both stored here and
			// registered with CustomProxy.
			tenantCustomFieldPrefix = properties
					.getProperty("tenant.custom.field.prefix");
			userCustomFieldPrefix = properties
					.getProperty("user.custom.field.prefix");
			subscriptionCustomFieldPrefix = properties
					.getProperty("subscription.custom.field.prefix");
			CustomProxy.addCustomFieldMapping(Tenant.class, tenantCustomFieldPrefix);
			CustomProxy.addCustomFieldMapping(User.class, userCustomFieldPrefix);
			CustomProxy.addCustomFieldMapping(Subscription.class, subscriptionCustomFieldPrefix);
		} catch (IOException e) {
			e.printStackTrace();
		}
		LOGGER.debug("####Initializing Custom Properties ends");
	}

}
