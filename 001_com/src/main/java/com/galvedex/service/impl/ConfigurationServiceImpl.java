/*
 * Reads and updates Configuration records through ConfigurationDAO. The first construction loads
 * the keys of the "filterConfig" resource bundle into a static set. getConfiguration then drops
 * any configuration whose name matches one of those keys, ignoring case. Lookups by enum constant
 * turn the constant's name into a dotted name before querying.
 */
package com.galvedex.service.impl;

import com.galvedex.model.Configuration;
import com.galvedex.persistence.ConfigurationDAO;
import com.galvedex.service.ConfigurationService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service implementation providing access to static model objects. 
 *
 */
@Service("configurationService")
public class ConfigurationServiceImpl implements ConfigurationService {

	@Autowired
	private ConfigurationDAO configurationDAO;

	/**
	 * Static and shared by every instance. It is filled once, by whichever constructor call first
	 * finds it null.
	 */
	private static Set<String> filterConfigSet;
	
	public ConfigurationServiceImpl()
	{
		if(filterConfigSet==null)
		{
			filterConfigSet = new HashSet<String>();
			// ResourceBundle.getBundle throws MissingResourceException if no filterConfig bundle
			// is found, which makes construction fail.
			ResourceBundle filterConfigBundle = ResourceBundle.getBundle("filterConfig");
			filterConfigSet.addAll(filterConfigBundle.keySet());
			
		}
	}
	@Transactional	
	public List<Configuration> getConfiguration(String module, String component) {
		List<Configuration> configList =  configurationDAO.findByModule(module, component);
		List<Configuration> returnedConfigList = new ArrayList<Configuration>();
		for(Configuration config:configList)
		{
			if(!isContainedInFilter(config))
				returnedConfigList.add(config);
		}
		return returnedConfigList;
	}
	
	/**
	 * Scans the set with equalsIgnoreCase because the set's own contains is case-sensitive; for
	 * example, a "Mail.Host" key filters out a config named "mail.host".
	 */
	private boolean isContainedInFilter(Configuration config)
	{
		for(String filterConf : filterConfigSet)
		{
			if(filterConf.equalsIgnoreCase(config.getName()))
				return true;
		}
		return false;
	}

	@Transactional	
	public Configuration locateConfigurationByName(com.galvedex.portal.config.Configuration.Names name) {
		// Every underscore becomes a dot, so constant A_B_C looks up "A.B.C"; case is kept.
		String dottedName = name.name().replace('_', '.');
		return configurationDAO.findByName(dottedName);
	}
	@Override
	@Transactional	
	public Configuration locateConfigurationByName(String name) {
		return configurationDAO.findByName(name);
	}

	@Transactional	
	public void update(Configuration configuration) {
		configurationDAO.merge(configuration);		
	}

	@Transactional	
	public Configuration locateConfigurationById(String id) {
		return configurationDAO.find(id);
	}
	

}
