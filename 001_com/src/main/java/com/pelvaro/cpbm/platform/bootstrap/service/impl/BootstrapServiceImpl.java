/*
 * Starts the registration work for each OSGi bundle on its own background thread. bootStrap passes
 * the bundle to registerService, which builds a BootstrapThread from the injected services, the
 * customization initializer list and this instance. It names the thread after the bundle's
 * symbolic name and starts it without waiting. Errors raised while creating or starting the thread
 * are logged, not thrown.
 */
package com.pelvaro.cpbm.platform.bootstrap.service.impl;

import com.pelvaro.cpbm.platform.admin.service.ConnectorConfigurationManager;
import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.pelvaro.cpbm.platform.bootstrap.service.ApplicationResourceChangeLogService;
import com.pelvaro.cpbm.platform.bootstrap.service.BootstrapService;
import com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService;
import com.galvedex.internal.service.CustomizationInitializerService;
import com.galvedex.portal.config.Configuration;
import com.galvedex.service.impl.ApplicationResourceFiletoDBImporter;

import java.util.LinkedList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.osgi.framework.Bundle;
import org.springframework.beans.factory.annotation.Autowired;
import org.synyx.messagesource.InitializableMessageSource;

/**
 * This is the implementation class for BootstrapService interface.
 */

@SuppressWarnings({"unchecked","rawtypes"})
public class BootstrapServiceImpl implements BootstrapService {

	private static Logger LOGGER = Logger.getLogger(BootstrapServiceImpl.class);

	@Resource(name="messageSource")
	InitializableMessageSource messageSource;

	@Autowired
	private ConnectorConfigurationManager connectorConfigurationManagerService;

	@Autowired
	private ApplicationResourceFiletoDBImporter applicationResourceImporter;

	@Autowired
	private ConnectorManagementService connectorManagementService;

	@Autowired
	private ApplicationResourceChangeLogService applicationResourceChangeLogService;

	@Autowired
	protected Configuration config;
	
	@Autowired
	private CustomizationResourceService customizationResourceService;

	// Filled by the setter rather than by autowiring, so it stays null until the setter runs. The
	// list reference is handed to each new worker, so it should be set before bootStrap is called.
	private List<CustomizationInitializerService> customizationInitializerServices;
	
	/**
	 * @param customizationInitializerServices the customizationInitializerServices to set
	 */
	public void setCustomizationInitializerServices(
	                List<CustomizationInitializerService> customizationInitializerServices) {
	    this.customizationInitializerServices = customizationInitializerServices;
	}

	@SuppressWarnings("unused")
	private LinkedList<Thread> activeThreadList = new LinkedList<Thread>();

	@Override
	public void bootStrap(Bundle bundle) {
		registerService(bundle);
	}

	private void registerService(Bundle bundle) {
		try {
			LOGGER.debug("> Starting registration......." + bundle.getSymbolicName());
			// The worker gets this service itself along with every dependency it needs.
			Runnable task = new BootstrapThread(bundle, connectorManagementService, applicationResourceImporter, messageSource, 
					applicationResourceChangeLogService, config, customizationResourceService, customizationInitializerServices, this);
			Thread workerThread = new Thread(task, "worker-" + bundle.getSymbolicName());
			// start returns at once, so bootStrap finishes before registration completes, and
			// exceptions thrown inside the worker never reach the catch below.
			workerThread.start();
			LOGGER.debug("< Ending registration....." + bundle.getSymbolicName());
		} catch (Exception e) {
			LOGGER.error("Error registring service" + bundle.getSymbolicName(), e);
		}
	}

	@Override
	public LinkedList<Thread> getActiveThreadList() {
		// Returns the field itself, not a copy, so callers share and can change the same list.
		return activeThreadList;
	}

}
