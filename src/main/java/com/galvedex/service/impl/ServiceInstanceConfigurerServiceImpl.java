/*
 * Returns the stored name/value settings of one service instance for one configurer as a map. The
 * instance is first resolved by UUID through the connector configuration manager. The
 * configuration rows matching the configurer and instance are then loaded and copied into the map,
 * keyed by name.
 */
package com.galvedex.service.impl;

import com.pelvaro.cpbm.platform.admin.service.ConnectorConfigurationManager;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceInstanceConfig;
import com.galvedex.model.ServiceInstanceConfigurer;
import com.galvedex.persistence.ServiceInstanceConfigurationDAO;
import com.galvedex.service.ServiceInstanceConfigurerService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("serviceInstanceConfigurerService")
public class ServiceInstanceConfigurerServiceImpl implements ServiceInstanceConfigurerService {
	
	@Autowired
	private ServiceInstanceConfigurationDAO serviceInstanceConfigurationDAO; 
	@Autowired
	private ConnectorConfigurationManager connectorConfigurationManager;
	
	@Override
	public Map<String, String> getConfiguration(ServiceInstanceConfigurer configurer, String instanceUUID) {
		ServiceInstance serviceInstance = connectorConfigurationManager.getInstance(instanceUUID);
		List<ServiceInstanceConfig> instanceConfigList = serviceInstanceConfigurationDAO.findByTargetTypeId(configurer, serviceInstance);
		// The method returns null rather than an empty map when no rows match, so callers must
		// check for null. A repeated name keeps the value of the last row read.
		Map<String, String> controls = null;
		if (CollectionUtils.isNotEmpty(instanceConfigList)) {
			controls = new HashMap<String, String>(instanceConfigList.size());
			for(ServiceInstanceConfig instanceConfig : instanceConfigList) {
				controls.put(instanceConfig.getName(), instanceConfig.getValue());
			}
		}
		return controls;
	}
}
