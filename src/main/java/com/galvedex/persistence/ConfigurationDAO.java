package com.galvedex.persistence;

import com.galvedex.model.Configuration;

import java.util.List;

/**
 * The Interface ConfigurationDAO.
 */
public interface ConfigurationDAO extends GenericDAO<Configuration> {

	/**
	 * Find by name.
	 * 
	 * @param name
	 *            the name
	 * @return the configuration
	 */
	public Configuration findByName(String name);

	/**
	 * Find by module.
	 * 
	 * @param module
	 *            the module
	 * @param subModule
	 *            the sub module
	 * @return the list
	 */
	public List<Configuration> findByModule(String module, String subModule);

}
