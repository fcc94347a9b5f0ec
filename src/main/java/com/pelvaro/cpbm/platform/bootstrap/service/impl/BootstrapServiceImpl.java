/*
 * Runs per-bundle bootstrap work off the caller's thread. bootStrap passes the bundle to a private
 * helper, which packs it with the injected message source, connector, importer, change-log,
 * configuration and customization collaborators into a BootstrapThread task. The helper then
 * starts a new thread for that task. Every task this instance starts shares the same injected
 * fields and the same setter-supplied initializer list.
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

import java.util.List;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.osgi.framework.Bundle;
import org.springframework.beans.factory.annotation.Autowired;
import com.pelvaro.cpbm.platform.bootstrap.util.InitializableMessageSource;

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

    /**
     * Supplied through the setter rather than injected; if the setter is never called, the task
     * receives null.
     */
    private List<CustomizationInitializerService> customizationInitializerServices;

    public void setCustomizationInitializerServices(List<CustomizationInitializerService> customizationInitializerServices) {
        this.customizationInitializerServices = customizationInitializerServices;
    }

    @Override
    public void bootStrap(Bundle bundle) {
        registerService(bundle);
    }

    /**
     * Returns as soon as the worker thread starts, so the closing debug line marks the hand-off,
     * not the end of registration. Each call makes its own thread, and all of them are named
     * workerBootStrapThread.
     */
    private void registerService(Bundle bundle) {
        try {
            LOGGER.debug("> Starting registration......." + bundle.getSymbolicName());
            Runnable task = new com.pelvaro.cpbm.platform.bootstrap.service.impl.BootstrapThread(bundle,
                    connectorManagementService, applicationResourceImporter, messageSource, applicationResourceChangeLogService,
                    config, customizationResourceService, customizationInitializerServices);
            Thread workerThread = new Thread(task, "workerBootStrapThread");
            workerThread.start();
            LOGGER.debug("< Ending registration....." + bundle.getSymbolicName());
        } catch (Exception e) {
            LOGGER.error("Error registring service" + bundle.getSymbolicName(), e);
        }
    }

}
