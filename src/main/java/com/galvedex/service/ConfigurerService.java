/*
 * Declares lookups of the service configurations that belong to a configurer, with an overload
 * that also takes SearchParams.
 */
package com.galvedex.service;

import com.galvedex.model.ServiceConfiguration;
import com.galvedex.model.ServiceConfigurer;
import com.galvedex.portal.config.SearchParams;

import java.util.List;

public interface ConfigurerService {
	
	public List<ServiceConfiguration> findByConfigurer(ServiceConfigurer configurer);
	public List<ServiceConfiguration> findByConfigurer(ServiceConfigurer configurer, SearchParams searchParams);
}
