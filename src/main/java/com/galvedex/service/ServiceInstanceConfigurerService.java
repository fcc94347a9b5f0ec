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
     * @param instanceUUID uuid of the service instance whose configuration is retrieved
     */
    Map<String, String> getConfiguration(ServiceInstanceConfigurer serviceInstanceConfigurer, String instanceUUID);
}
