package com.galvedex.service;

import com.galvedex.model.ServiceInstanceConfigurer;

import java.util.Map;

/**
 * Provides various services related with {@link ServiceInstanceConfigurer}.
 * 
 */
public interface ServiceInstanceConfigurerService {

    /**
     * Gets the configuration values of the given service instance configurer
     * 
     * @param serviceInstanceConfigurer configurer for which configuration is retrieved
     * @param configInstance the configuration instance
     */
    Map<String, String> getConfiguration(ServiceInstanceConfigurer serviceInstanceConfigurer, String configInstance);
}
