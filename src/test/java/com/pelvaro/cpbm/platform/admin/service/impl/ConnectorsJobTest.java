/*
 * Exercises connector management against StandInCloudConnector's bundle in the OSGi framework.
 * standInService polls until the bootstrap has registered the service. newInstance builds an
 * instance whose every configuration property holds one endpoint, and addInstance stores it and
 * asserts success. The first test adds an instance and checks that a duplicate endpoint is
 * refused. It then enables the system tenant on the instance and saves two resource limits. The
 * second test rebuilds the bundle's jar with a higher resource version and updates the bundle. It
 * waits on awaitResourceVersion, checks the copied files and messages, and then puts the old
 * version and content back.
 */
package com.pelvaro.cpbm.platform.admin.service.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvedex.PortalTest;
import com.galvedex.config.OsgiFramework;
import com.galvedex.internal.service.ConnectorRegisterService;
import com.galvedex.model.ApplicationResourceChangeLog;
import com.galvedex.model.ResourceLimit;
import com.galvedex.model.Service;
import com.galvedex.model.ServiceConfigurationMetadata;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceInstanceConfig;
import com.galvedex.model.Tenant;
import com.galvedex.model.TenantHandle;
import com.galvedex.portal.config.Configuration;
import com.galvedex.service.ResourceLimitService;
import com.galvedex.service.TenantService;
import com.galvedex.service.exceptions.DuplicateValueForUniqueServiceConfigException;
import com.galvedex.stubs.connector.StandInCloudConnector;
import com.pelvaro.cpbm.platform.admin.service.ConnectorConfigurationManager;
import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.pelvaro.cpbm.platform.admin.service.utils.ServiceResponse;
import com.pelvaro.cpbm.platform.bootstrap.service.ApplicationResourceChangeLogService;
import com.pelvaro.cpbm.platform.bootstrap.util.ApplicationResourceJdbcMessageProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The stand-in connector bundle, started in the OSGi framework, is bootstrapped from its service
 * XML; a service instance of it is added and configured (a second one with its unique endpoint is
 * refused), a tenant is signed up to it, and the tenant's resource limits are kept. The bundle's
 * files reach the services datapath, and a restart of the bundle with changed resources imports
 * them again.
 */
public class ConnectorsJobTest extends PortalTest {

	@Autowired
	private ConnectorManagementService connectorManagementService;

	@Autowired
	private ConnectorConfigurationManager connectorConfigurationManager;

	@Autowired
	private ConnectorRegisterService connectorRegisterService;

	@Autowired
	private TenantService tenantService;

	@Autowired
	private ResourceLimitService resourceLimitService;

	@Autowired
	private PlatformTransactionManager transactionManager;

	@Autowired
	private OsgiFramework osgiFramework;

	@Autowired
	private Configuration config;

	@Autowired
	private ApplicationResourceChangeLogService changeLogService;

	@Autowired
	private ApplicationResourceJdbcMessageProvider messageProvider;

	/** The stand-in's service, once the bootstrap of its bundle has registered it. */
	public static Service standInService(ConnectorConfigurationManager manager) throws InterruptedException {
		// The loop tries 120 times with a 500 ms pause, about a minute. The bundle's bootstrap may
		// still be running when a test starts.
		for (int i = 0; i < 120; i++) {
			for (Service service : manager.getAllServices()) {
				if (StandInCloudConnector.ADAPTER_REF.equals(service.getAdapterRef())) {
					return service;
				}
			}
			Thread.sleep(500);
		}
		throw new AssertionError("the stand-in connector bundle was not registered");
	}

	/** Adds an instance of the stand-in service with a unique endpoint. */
	public static ServiceInstance addInstance(ConnectorManagementService management, Service service) throws Exception {
		ServiceInstance instance = newInstance(service, "http://cloud-" + System.nanoTime() + ".example");
		ServiceResponse response = new ServiceResponse();
		management.addInstance(instance, response, null);
		// The response's message is the assertion's message, so a failure shows why the add was
		// refused.
		assertEquals(response.getMessage(), ServiceResponse.Status.SUCCESS, response.getStatus());
		return instance;
	}

	private static ServiceInstance newInstance(Service service, String endpoint) {
		// One suffix serves both the name and the code, so they belong together.
		String suffix = String.valueOf(System.nanoTime());
		ServiceInstance instance = new ServiceInstance();
		instance.setName("standin-" + suffix);
		instance.setCode("SI" + suffix);
		instance.setService(service);
		// Each configuration metadata entry of the service gets a config holding the same
		// endpoint. The first test expects exactly one such config per instance.
		for (ServiceConfigurationMetadata metadata : service.getServiceConfigurationMetadata()) {
			ServiceInstanceConfig config = new ServiceInstanceConfig();
			config.setName(metadata.getName());
			config.setValue(endpoint);
			config.setServiceInstance(instance);
			config.setServiceConfigMetadata(metadata);
			config.setServiceInstanceConfigurer(service);
			instance.getServiceInstanceConfig().add(config);
		}
		return instance;
	}

	@Test
	public void connectorBundleRegisteredInstanceServesTenant() throws Exception {
		actAsRoot();
		Service service = standInService(connectorConfigurationManager);
		// The type and the single resource type come from the service XML, which the bootstrap
		// read.
		assertEquals("CLOUD", service.getType());
		assertEquals(1, service.getServiceResourceTypes().size());

		ServiceInstance instance = addInstance(connectorManagementService, service);
		ServiceInstance stored = connectorConfigurationManager.getInstance(instance.getUuid());
		assertEquals(instance.getName(), stored.getName());
		assertEquals(1, connectorConfigurationManager.getInstanceConfiguration(instance.getUuid()).size());
		// The cast holds because the connector handed out for the instance comes from
		// StandInCloudConnector's factory.
		StandInCloudConnector connector = (StandInCloudConnector) connectorManagementService
				.getServiceInstance(instance.getUuid());
		assertEquals(instance.getUuid(), connector.getServiceInstanceUUID());

		// a second instance with the first one's endpoint, a unique property, is refused with its message
		ServiceResponse refused = new ServiceResponse();
		try {
			// The endpoint is copied from the first instance's config, so the unique check must
			// fail.
			connectorManagementService.addInstance(newInstance(service,
					instance.getServiceInstanceConfig().iterator().next().getValue()), refused, null);
			fail("a second instance with a taken endpoint is added");
		} catch (DuplicateValueForUniqueServiceConfigException expected) {
		}
		// The message is read after the exception, so the response must already be filled in
		// before the exception is thrown.
		assertEquals("Endpoint is already used by another instance of this service.", refused.getMessage());

		// as the portal's page calls it: in one session with the tenant it loaded
		final String uuid = instance.getUuid();
		// enableService runs in one transaction together with the load of the system tenant it is
		// given.
		assertTrue(new TransactionTemplate(transactionManager).execute(new TransactionCallback<Boolean>() {
			@Override
			public Boolean doInTransaction(TransactionStatus status) {
				return connectorRegisterService.enableService(tenantService.getSystemTenant(), uuid,
						new HashMap<String, String>());
			}
		}));
		// The system tenant is loaded again outside that transaction to read what enabling stored.
		Tenant tenant = tenantService.getSystemTenant();
		assertEquals(TenantHandle.State.ACTIVE,
				tenantService.getLatestTenantHandle(tenant.getUuid(), instance.getUuid()).getState());
		// This is the state the connector's account handler recorded when it registered the
		// tenant.
		assertEquals("ACTIVE", connector.getAccountState(tenant));

		// The limit's type is named after the instance's code, for example "VirtualMachine-SI123".
		String type = "VirtualMachine-" + instance.getCode();
		ResourceLimit limit = new ResourceLimit();
		limit.setTenant(tenant);
		limit.setType(type);
		limit.setMax(5L);
		resourceLimitService.save(limit);
		ResourceLimit raised = new ResourceLimit();
		raised.setTenant(tenant);
		raised.setType(type);
		raised.setMax(8L);
		// A second limit for the same tenant and type is saved with a max of 8. The lookup below
		// must return 8, not the first save's 5.
		resourceLimitService.save(raised);
		ResourceLimit kept = resourceLimitService.getResourceLimitByTenantAndType(tenant, type);
		assertNotNull(kept);
		assertEquals(Long.valueOf(8), kept.getMax());
	}

	@Test
	public void restartedBundleCopiesItsFilesAndImportsItsChangedResources() throws Exception {
		actAsRoot();
		Service service = standInService(connectorConfigurationManager);
		Bundle bundle = null;
		// The bundle is picked by symbolic name among all installed bundles.
		for (Bundle installed : osgiFramework.getFramework().getBundleContext().getBundles()) {
			if ("com.galvedex.stubs.connector".equals(installed.getSymbolicName())) {
				bundle = installed;
			}
		}
		// Any recorded version is accepted here. It is the one the finally block restores.
		String loaded = awaitResourceVersion(bundle, null);
		// the next resource version (1.0.0 gives 1.0.1), with a message of its own
		String changed = String.format("%03d", Integer.parseInt(loaded.replace(".", "")) + 1).replaceAll("(.)(?=.)", "$1.");
		String message = "Changed " + System.nanoTime();
		// The bundle's files are copied to a directory named by the service's name and vendor
		// version. Deleting it first means the check below can only pass on a new copy.
		File files = new File(config.getValue(Configuration.Names.com_pelvaro_cpbm_portal_settings_services_datapath),
				service.getServiceName() + "_" + service.getVendorVersion());
		FileUtils.deleteDirectory(files);

		// The bundle's own manifest is reused, with only the resource version changed.
		Manifest manifest = new Manifest(bundle.getEntry("META-INF/MANIFEST.MF").openStream());
		manifest.getMainAttributes().putValue("Application-ResourceVersion", changed);
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		// JarOutputStream writes the manifest into the new jar ahead of the entries below.
		JarOutputStream out = new JarOutputStream(jar, manifest);
		// The service XML goes into the jar unchanged. The same bytes are later compared with the
		// copied file.
		byte[] serviceXml = IOUtils.toByteArray(bundle.getEntry("serviceDefinition.xml"));
		out.putNextEntry(new ZipEntry("serviceDefinition.xml"));
		out.write(serviceXml);
		out.putNextEntry(new ZipEntry("OSGI-INF/l10n/resources/CloudServiceApplicationResource.properties"));
		// The message value is unique per run, so finding it later proves the resources were
		// imported again.
		out.write(("StandInCloud.changed=" + message + "\n").getBytes("UTF-8"));
		// The jar is closed before its bytes are taken, so it is complete.
		out.close();
		try {
			// the update stops the bundle and starts it again with the new content
			bundle.update(new ByteArrayInputStream(jar.toByteArray()));
			// The test waits until the change log holds exactly the new version.
			awaitResourceVersion(bundle, changed);
			assertArrayEquals(serviceXml, FileUtils.readFileToByteArray(new File(files, "serviceDefinition.xml")));
			assertEquals(message, messageProvider.getMessages("CloudServiceApplicationResource-StandInCloud")
					.getMessage(null, "StandInCloud.changed"));
		} finally {
			// back to the bundle and resource version the other tests see
			ApplicationResourceChangeLog log = changeLogService.getApplicationResourceChangeLogForBundle(bundle.getSymbolicName());
			// The old version goes back into the change log. update() without a stream then
			// reinstalls the bundle from its location, as OSGi defines, which restores its
			// original content.
			log.setApplication_resource_version(loaded);
			changeLogService.saveApplicationResourceChangeLog(log);
			bundle.update();
		}
	}

	/** The resource version the bootstrap recorded for the bundle, once it is there (and is the given one). */
	private String awaitResourceVersion(Bundle bundle, String version) throws InterruptedException {
		// The loop tries 120 times with a 500 ms pause, about a minute. A null version accepts the
		// first version recorded.
		for (int i = 0; i < 120; i++) {
			ApplicationResourceChangeLog log = changeLogService.getApplicationResourceChangeLogForBundle(bundle.getSymbolicName());
			if (log != null && (version == null || version.equals(log.getApplication_resource_version()))) {
				return log.getApplication_resource_version();
			}
			Thread.sleep(500);
		}
		throw new AssertionError("no resource version " + version + " recorded for " + bundle.getSymbolicName());
	}
}
