/*
 * Declares reads and updates of configuration entries by category and type, by name, by enum name
 * or by id. It also declares two cache-clearing calls and batch validation that reports problems
 * into a Spring BindingResult.
 */
package com.galvedex.service;

import com.galvedex.model.Configuration;

import java.util.List;

import org.springframework.validation.BindingResult;

public interface ConfigurationService {
	
	List<Configuration> getConfiguration(String category, String type);
	
	Configuration locateConfigurationByName(String name);
	
	void update(Configuration configuration);

	/**
	 * Updates by id and raw string value, with no loaded Configuration object needed.
	 */
	void update(Long id, String value);

	Configuration locateConfigurationById(Long id);

	/**
	 * The Names type belongs to the portal config Configuration class, which shares its simple
	 * name with the model class, so it is written fully qualified.
	 */
	Configuration locateConfigurationByName(com.galvedex.portal.config.Configuration.Names configurationName);

	void clearConfigurationCache(Boolean everything, String keyName);

	void clearConfigurationCacheByKey(Boolean everything, String keyName);

	void validateAndUpdateConfiguration(List<Configuration> configs,
			BindingResult bindingResult);
	
}
