package com.galvedex.config;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.felix.framework.FrameworkFactory;
import org.apache.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

import com.pelvaro.cpbm.platform.bootstrap.service.BootstrapActivator;

/**
 * The OSGi host the start runs: an embedded Apache Felix framework whose system bundle starts
 * BootstrapActivator, publishes the context's beans the code looks up in the framework's registry
 * (each under its interface and its bean name, as Spring DM publishes them), and then installs and
 * starts the connector bundles, each an exploded bundle directory on the classpath.
 */
public class OsgiFramework implements BeanFactoryAware {

	private static Logger logger = Logger.getLogger(OsgiFramework.class);

	public static final String BEAN_NAME = "org.springframework.osgi.bean.name";

	private Map<String, String> services = Collections.emptyMap();
	private List<String> bundles = Collections.emptyList();
	private BeanFactory beanFactory;
	private Framework framework;
	private File storage;

	public void start() throws Exception {
		// A new temporary directory for each start; stop deletes it.
		storage = Files.createTempDirectory("portal-osgi").toFile();
		Map<String, Object> config = new HashMap<String, Object>();
		config.put(Constants.FRAMEWORK_STORAGE, storage.getAbsolutePath());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// bundles see the program's classes, so the services they publish are of the program's types
		config.put(Constants.FRAMEWORK_BOOTDELEGATION, "*");
		// Bundles' parent class loader is the framework's, which together with boot delegation
		// exposes the program's classes.
		config.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_FRAMEWORK);
		List<Object> activators = new ArrayList<Object>();
		activators.add(new BootstrapActivator());
		// A Felix-specific property; these activators run when the system bundle starts.
		config.put("felix.systembundle.activators", activators);
		framework = new FrameworkFactory().newFramework(config);
		framework.init();
		BundleContext context = framework.getBundleContext();
		// Registered after init and before start, so the services are in the registry before
		// BootstrapActivator and any bundle run.
		for (Map.Entry<String, String> service : services.entrySet()) {
			Hashtable<String, Object> properties = new Hashtable<String, Object>();
			properties.put(BEAN_NAME, service.getKey());
			// The value is the interface name to publish under; a missing bean makes getBean throw
			// and aborts the start.
			context.registerService(service.getValue(), beanFactory.getBean(service.getKey()), properties);
		}
		framework.start();
		for (String bundle : bundles) {
			// The directory must be on the classpath; otherwise the location is null and the
			// install fails.
			URL location = getClass().getResource("/" + bundle + "/");
			// "reference:" installs the directory in place instead of copying it into the storage
			// area.
			Bundle installed = context.installBundle("reference:" + location);
			installed.start();
			logger.info("Started bundle " + installed.getSymbolicName() + " " + installed.getVersion());
		}
		logger.info("OSGi framework started with " + context.getBundles().length + " bundles");
	}

	public void stop() throws Exception {
		framework.stop();
		// Waits at most 10 seconds; the storage is deleted even if the framework has not yet
		// stopped.
		framework.waitForStop(10000);
		FileUtils.deleteQuietly(storage);
	}

	/**
	 * The beans to publish: bean name to the interface it is published under.
	 */
	public void setServices(Map<String, String> services) {
		this.services = services;
	}

	/**
	 * The bundles to install: directories on the classpath holding META-INF/MANIFEST.MF.
	 */
	public void setBundles(List<String> bundles) {
		this.bundles = bundles;
	}

	@Override
	public void setBeanFactory(BeanFactory beanFactory) {
		this.beanFactory = beanFactory;
	}

	public Framework getFramework() {
		return framework;
	}
}
