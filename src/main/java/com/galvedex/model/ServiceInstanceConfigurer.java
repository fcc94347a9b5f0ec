package com.galvedex.model;

/**
 * An owner of configuration values of a service instance (ServiceInstanceConfig): the service itself
 * for the instance's own settings, an account type for its account controls.
 */
public interface ServiceInstanceConfigurer {
}
