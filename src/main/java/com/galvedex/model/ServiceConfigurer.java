package com.galvedex.model;

import java.util.List;

/**
 * An owner of service configuration values (ServiceConfiguration). ServiceConfigurationDAO looks up the
 * configuration values of each configurer that getServiceConfigurers hands out.
 */
public interface ServiceConfigurer {

	/**
	 * The configurers whose configuration values belong to this one.
	 */
	public List<ServiceConfigurer> getServiceConfigurers();
}
