/*
 * Base contract for every connector: it holds a ServiceInstanceConfiguration through a setter and
 * getter, and reports a boolean status plus service and instance UUIDs.
 */
package com.pelvaro.cpbm.platform.spi;

import com.pelvaro.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;


public interface BaseConnector {
    
    public void setServiceInstanceConfiguration(ServiceInstanceConfiguration serviceInstanceConfiguration);
    public ServiceInstanceConfiguration getServiceInstanceConfiguration();

	public boolean getStatus();
	public String getServiceUUID();
	public String getServiceInstanceUUID();
	
}
