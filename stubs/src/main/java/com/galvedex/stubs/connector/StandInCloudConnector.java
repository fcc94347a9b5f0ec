/*
 * STAND-IN: a plain stand-in for a cloud platform connector bundle (the CloudConnectorFactory and
 * CloudConnector SPI and the handlers it hands out), not a real cloud platform. Written from the
 * SPI's callers. Its bundle (stubs/src/main/resources/standin-connector: manifest, service XML and
 * resources) is installed in the OSGi framework the start runs; its activator publishes the factory
 * there as a connector bundle does. It keeps what it is asked to provision in memory and answers
 * from that; its usage collector returns the usage it was given (addUsage); its API handles are
 * its instance's url settings.
 */
package com.galvedex.stubs.connector;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import com.galvedex.model.Subscription;
import com.galvedex.model.SubscriptionHandle;
import com.galvedex.model.Tenant;
import com.galvedex.model.TenantHandle;
import com.galvedex.model.User;
import com.galvedex.model.UserHandle;
import com.pelvaro.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;
import com.pelvaro.cpbm.platform.admin.service.utils.ServiceInstanceProperty;
import com.pelvaro.cpbm.platform.model.UsageData;
import com.pelvaro.cpbm.platform.model.UsageResultSet;
import com.pelvaro.cpbm.platform.spi.APIHandler;
import com.pelvaro.cpbm.platform.spi.AccountLifecycleHandler;
import com.pelvaro.cpbm.platform.spi.CloudConnector;
import com.pelvaro.cpbm.platform.spi.CloudConnectorFactory;
import com.pelvaro.cpbm.platform.spi.EventCollector;
import com.pelvaro.cpbm.platform.spi.FilterComponent;
import com.pelvaro.cpbm.platform.spi.MetadataRegistry;
import com.pelvaro.cpbm.platform.spi.ResourceComponent;
import com.pelvaro.cpbm.platform.spi.SsoHandler;
import com.pelvaro.cpbm.platform.spi.SubscriptionLifecycleHandler;
import com.pelvaro.cpbm.platform.spi.UsageCollector;
import com.pelvaro.cpbm.platform.spi.UserLifecycleHandler;
import com.pelvaro.cpbm.platform.spi.ViewResolver;

import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

/**
 * One connector instance of the stand-in cloud, for one service instance.
 */
public class StandInCloudConnector implements CloudConnector {

	/** The adapter ref of the service XML: the bean name the factory is published under. */
	public static final String ADAPTER_REF = "standInCloudConnector";

	/** The connectors handed out, by service instance uuid. */
	public static final Map<String, StandInCloudConnector> INSTANCES = new ConcurrentHashMap<String, StandInCloudConnector>();

	private static final AtomicLong SEQUENCE = new AtomicLong(System.currentTimeMillis());

	private ServiceInstanceConfiguration configuration;

	/** Accounts by tenant uuid: their controls and state. */
	private final Map<String, Map<String, String>> accounts = new ConcurrentHashMap<String, Map<String, String>>();
	private final Map<String, String> accountStates = new ConcurrentHashMap<String, String>();
	/** Users by uuid: their controls and state. */
	private final Map<String, Map<String, String>> users = new ConcurrentHashMap<String, Map<String, String>>();
	private final Map<String, String> userStates = new ConcurrentHashMap<String, String>();
	/** Resources by handle: their resource type and configuration. */
	private final Map<String, Map<String, String>> resources = new ConcurrentHashMap<String, Map<String, String>>();
	private final List<UsageData> usage = new CopyOnWriteArrayList<UsageData>();

	/** Publishes the factory in the framework, as a connector bundle's Spring DM context does. */
	public static class Activator implements BundleActivator {
		@Override
		public void start(BundleContext context) {
			Hashtable<String, Object> properties = new Hashtable<String, Object>();
			properties.put("org.springframework.osgi.bean.name", ADAPTER_REF);
			context.registerService(CloudConnectorFactory.class.getName(), new Factory(), properties);
		}

		@Override
		public void stop(BundleContext context) {
		}
	}

	/** Hands out one connector per service instance. */
	public static class Factory implements CloudConnectorFactory<CloudConnector> {
		@Override
		public CloudConnector initialize(ServiceInstanceConfiguration configuration) {
			StandInCloudConnector connector = INSTANCES.get(configuration.getInstanceUUID());
			if (connector == null) {
				connector = new StandInCloudConnector();
				INSTANCES.put(configuration.getInstanceUUID(), connector);
			}
			connector.setServiceInstanceConfiguration(configuration);
			return connector;
		}

		@Override
		public ConnectorType getConnectorType() {
			return ConnectorType.CLOUD;
		}
	}

	/** Gives the usage collector a record to return. */
	public void addUsage(UsageData data) {
		usage.add(data);
	}

	/** The configuration of a provisioned resource, or null when there is none under the handle. */
	public Map<String, String> getResource(String handle) {
		return resources.get(handle);
	}

	public String getAccountState(Tenant tenant) {
		return accountStates.get(tenant.getUuid());
	}

	@Override
	public void setServiceInstanceConfiguration(ServiceInstanceConfiguration serviceInstanceConfiguration) {
		this.configuration = serviceInstanceConfiguration;
	}

	@Override
	public ServiceInstanceConfiguration getServiceInstanceConfiguration() {
		return configuration;
	}

	@Override
	public boolean getStatus() {
		return true;
	}

	@Override
	public String getServiceUUID() {
		return configuration.getServiceUUID();
	}

	@Override
	public String getServiceInstanceUUID() {
		return configuration.getInstanceUUID();
	}

	@Override
	public AccountLifecycleHandler getAccountLifeCycleHandler() {
		return new AccountLifecycleHandler() {
			@Override
			public void register(Tenant tenant, Map<String, String> controls) {
				accounts.put(tenant.getUuid(), controls == null ? new HashMap<String, String>() : new HashMap<String, String>(controls));
				accountStates.put(tenant.getUuid(), "ACTIVE");
				tenant.addHandle(new TenantHandle(tenant, getServiceInstanceUUID(), controls, TenantHandle.State.ACTIVE,
						"account-" + tenant.getUuid()));
				User owner = tenant.getOwner();
				if (owner != null) {
					addUser(owner);
				}
			}

			@Override
			public void restrict(Tenant tenant) {
				accountStates.put(tenant.getUuid(), "RESTRICTED");
			}

			@Override
			public void suspend(Tenant tenant) {
				accountStates.put(tenant.getUuid(), "SUSPENDED");
			}

			@Override
			public void reactivate(Tenant tenant) {
				accountStates.put(tenant.getUuid(), "ACTIVE");
			}

			@Override
			public void terminate(Tenant tenant) {
				accountStates.put(tenant.getUuid(), "TERMINATED");
			}

			@Override
			public void update(Tenant tenant) {
			}

			@Override
			public void setControls(Tenant tenant, Map<String, String> controls) {
				if (controls != null) {
					accounts.put(tenant.getUuid(), new HashMap<String, String>(controls));
				}
			}

			@Override
			public Map<String, String> getControls(Tenant tenant) {
				return accounts.get(tenant.getUuid());
			}
		};
	}

	private void addUser(User user) {
		users.put(user.getUuid(), new HashMap<String, String>());
		userStates.put(user.getUuid(), "ACTIVE");
		user.getUserHandles().add(new UserHandle(user, getServiceInstanceUUID(), "user-" + user.getUuid(), null,
				UserHandle.State.ACTIVE));
	}

	@Override
	public UserLifecycleHandler getUserLifeCycleHandler() {
		return new UserLifecycleHandler() {
			@Override
			public void register(User user) {
				addUser(user);
			}

			@Override
			public void update(User user) {
			}

			@Override
			public void terminate(User user) {
				userStates.put(user.getUuid(), "TERMINATED");
			}

			@Override
			public void lock(User user) {
				userStates.put(user.getUuid(), "LOCKED");
			}

			@Override
			public void disable(User user) {
				userStates.put(user.getUuid(), "DISABLED");
			}

			@Override
			public void unlock(User user) {
				userStates.put(user.getUuid(), "ACTIVE");
			}

			@Override
			public void enable(User user) {
				userStates.put(user.getUuid(), "ACTIVE");
			}

			@Override
			public void setControls(User user, Map<String, String> controls) {
				if (controls != null) {
					users.put(user.getUuid(), new HashMap<String, String>(controls));
				}
			}

			@Override
			public Map<String, String> getControls(User user) {
				return users.get(user.getUuid());
			}
		};
	}

	@Override
	public SubscriptionLifecycleHandler getSubscriptionLifecycleHandler() {
		return new SubscriptionLifecycleHandler() {
			@Override
			public void provision(Subscription sub) {
				String handle = "resource-" + SEQUENCE.incrementAndGet();
				resources.put(handle, configurationOf(sub));
				sub.addHandle(new SubscriptionHandle(sub, handle, getServiceInstanceUUID(),
						sub.getResourceType().getResourceTypeName(), sub.getUser()));
			}

			@Override
			public void destroy(Subscription sub) {
				SubscriptionHandle handle = sub.getActiveHandle();
				resources.remove(handle.getResourceHandle());
				handle.setActive(false);
				handle.setDeactivatedAt(new Date());
			}

			@Override
			public boolean validate(Subscription sub) {
				SubscriptionHandle handle = sub.getHandle();
				return handle != null && resources.containsKey(handle.getResourceHandle());
			}

			@Override
			public void update(Subscription sub) {
				SubscriptionHandle handle = sub.getActiveHandle();
				if (handle == null || !resources.containsKey(handle.getResourceHandle())) {
					throw new IllegalStateException("No resource to update for subscription " + sub.getUuid());
				}
				resources.put(handle.getResourceHandle(), configurationOf(sub));
			}
		};
	}

	private static Map<String, String> configurationOf(Subscription sub) {
		Map<String, String> configuration = new HashMap<String, String>();
		if (sub.getConfigurationData() != null && sub.getConfigurationData().trim().length() > 0) {
			JSONObject json = (JSONObject) JSONSerializer.toJSON(sub.getConfigurationData());
			for (Object key : json.keySet()) {
				configuration.put((String) key, String.valueOf(json.get(key)));
			}
		}
		configuration.put("resourceType", sub.getResourceType().getResourceTypeName());
		return configuration;
	}

	@Override
	public MetadataRegistry getMetadataRegistry() {
		return new MetadataRegistry() {
			@Override
			public List<FilterComponent> getFilterValues(String resourceType, String name, String filterType) {
				return new ArrayList<FilterComponent>();
			}

			@Override
			public Map<String, String> getDiscriminatorValues(String resourceType) {
				Map<String, String> values = new HashMap<String, String>();
				for (Map<String, String> resource : resources.values()) {
					if (resourceType.equals(resource.get("resourceType"))) {
						values.putAll(resource);
					}
				}
				values.remove("resourceType");
				return values;
			}

			@Override
			public List<ResourceComponent> getResourceComponentValues(String resourceType, String name) {
				List<ResourceComponent> components = new ArrayList<ResourceComponent>();
				for (Map<String, String> resource : resources.values()) {
					if (resourceType.equals(resource.get("resourceType")) && resource.get(name) != null) {
						components.add(new ResourceComponent(resourceType, name, resource.get(name)));
					}
				}
				return components;
			}

			@Override
			public List<ResourceComponent> getResourceComponentValues(String resourceType, String componentName,
					String subType, String parentComponentName, Map<String, String> parentAttributes,
					Map<String, String> extraParms) {
				return getResourceComponentValues(resourceType, componentName);
			}

			@Override
			@Deprecated
			public Map<String, String> getResourceTypeValues(String resourceType, String attributeWithWildCard,
					String attributeValueWithWildcard, Map<String, String> attributeFilters,
					Map<String, String> parentAttributes) {
				return getDiscriminatorValues(resourceType);
			}

			@Override
			public ResourceComponent getResourceComponent(String resourceType, String name, String value) {
				for (ResourceComponent component : getResourceComponentValues(resourceType, name)) {
					if (component.getValue().equals(value)) {
						return component;
					}
				}
				return null;
			}
		};
	}

	@Override
	public UsageCollector getUsageCollector() {
		return new UsageCollector() {
			/** The records given from the marker (the number already collected) on, up to endDate. */
			@Override
			public UsageResultSet collect(String startMarker, Date endDate) {
				int from = startMarker == null || startMarker.length() == 0 ? 0 : Integer.parseInt(startMarker);
				List<UsageData> collected = new ArrayList<UsageData>();
				int next = from;
				for (; next < usage.size(); next++) {
					UsageData data = usage.get(next);
					if (endDate != null && data.getUsageDate() != null && data.getUsageDate().after(endDate)) {
						break;
					}
					collected.add(data);
				}
				return new UsageResultSet(collected, String.valueOf(next));
			}
		};
	}

	@Override
	public EventCollector getEventCollector() {
		return null;
	}

	/** One API for each url setting of the instance, named by the setting and reached at its value. */
	@Override
	public Map<String, String> getAPIHandles() {
		Map<String, String> handles = new HashMap<String, String>();
		for (Map.Entry<String, ServiceInstanceProperty> setting : configuration.getInstanceProperties().entrySet()) {
			if ("url".equals(setting.getValue().getType())) {
				handles.put(setting.getKey(), setting.getValue().getValue());
			}
		}
		return handles;
	}

	@Override
	public APIHandler getAPIHandler(String api) {
		return null;
	}

	@Override
	public ViewResolver getViewResolver() {
		return null;
	}

	@Override
	public SsoHandler getSSOHandler() {
		return null;
	}
}
