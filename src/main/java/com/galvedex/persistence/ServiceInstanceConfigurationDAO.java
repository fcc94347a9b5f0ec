/*
 * Reads the ServiceInstanceConfig rows of a service instance, either by raw instance id or by
 * configurer target type, optionally paged through SearchParams and filtered by config name.
 */
package com.galvedex.persistence;

import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceInstanceConfig;
import com.galvedex.model.ServiceInstanceConfigurer;
import com.galvedex.portal.config.SearchParams;

import java.util.List;

public interface ServiceInstanceConfigurationDAO extends GenericDAO<ServiceInstanceConfig> {

	/**
	 * Takes the instance id as a Long rather than a ServiceInstance entity.
	 */
	public List<ServiceInstanceConfig> getServiceInstanceConfiguration(Long serviceInstanceId);

	public List<ServiceInstanceConfig> findByTargetTypeId(ServiceInstanceConfigurer targetType,
			ServiceInstance serviceInstance, SearchParams searchParams);

	/**
	 * Same lookup, without SearchParams.
	 */
	public List<ServiceInstanceConfig> findByTargetTypeId(ServiceInstanceConfigurer targetType,
			ServiceInstance serviceInstance);

	/**
	 * The first argument is the config name; a blank one matches any name.
	 */
	public List<ServiceInstanceConfig> findByTargetTypeIdAndName(String configName,
	        ServiceInstanceConfigurer targetType, ServiceInstance serviceInstance, SearchParams searchParams);
}
