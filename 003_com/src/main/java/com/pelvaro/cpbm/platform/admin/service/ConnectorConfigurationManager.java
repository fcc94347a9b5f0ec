package com.pelvaro.cpbm.platform.admin.service;

import com.pelvaro.cpbm.platform.admin.service.utils.BootstrapServiceXmlBean;
import com.pelvaro.cpbm.platform.spi.BaseConnector;
import com.galvedex.model.Service;
import com.galvedex.model.ServiceConfigurationMetadata;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceInstanceConfig;
import com.galvedex.model.ServiceInstanceConfigurer;
import com.galvedex.model.ServiceResourceType;
import com.galvedex.model.ServiceResourceTypeGroupComponent;
import com.galvedex.model.ServiceUsageType;
import com.galvedex.model.ServiceUsageTypeUomScale;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * This is Service Manager which deals with operations on service and service instance.
 * 
 */
public interface ConnectorConfigurationManager {
    /**
     * Cloud adapter categories. Category lookups in this interface, such as
     * getAllServicesByCategory, take a plain String, and getCloudAdapterCategory() supplies that
     * String for a constant.
     */
    public enum CloudAdapterCategory {

        /**
         * Each label is spelled exactly like its constant, so DBAAS carries "DBAAS" and name() and
         * getCloudAdapterCategory() give the same text. Renaming a constant does not change its
         * label, and after that the two differ, so pick one of them for comparisons and keep to
         * it.
         */
        IAAS("IAAS"), STAAS("STAAS"), DAAS("DAAS"), SAAS("SAAS"), PAAS("PAAS"), WAAS("WAAS"), DIAAS("DIAAS"), DBAAS(
                "DBAAS"), ITAAS("ITAAS"), MAAS("MAAS"), NAAS("NAAS");
        /**
         * Final and set only in the constructor. Enum constants are shared single instances, so
         * this value must stay fixed for the life of the JVM.
         */
        private final String category;

        /**
         * Enum constructors are implicitly private, so only the constant list above can supply a
         * label.
         */
        CloudAdapterCategory(final String categoryName) {
            // The argument is stored as given; every constant above passes a non-null literal.
            category = categoryName;
        }

        /**
         * Returns the label given in the declaration above, never null for the listed constants.
         */
        public String getCloudAdapterCategory() {
            // Returns the stored label rather than name(), so changing a label here changes what
            // every String-based category lookup sees.
            return category;
        }

    };

    /**
     * List of this Service instance which are enabled
     * 
     * @return
     */
    public List<Service> getAllServices();

    /**
     * List of all service instance of particular type
     * 
     * @param serviceType
     * @return
     */
    public List<Service> getAllServicesByType(String serviceType);

    /**
     * List of all UUIDs related to service
     * 
     * @return
     */
    public List<String> getServiceUUIDs();

    /**
     * Method to get the service based on name.
     * 
     * @param connectorName
     *            .
     * @return service
     */
    public Service getService(String connectorName);

    /**
     * A set of ServiceConfigurationMetadata associated with ConnectorName.
     * 
     * @param connectorName
     *            Name of the connector
     * @return A set of ServiceConfigurationMetadata
     */
    public Set<ServiceConfigurationMetadata> getServiceConfigurationMetaData(String connectorName);

    /**
     * Provides list of serviceInstancesUUID's associated with connectorName
     * 
     * @param connectorName
     *            Service Name
     * @return List of ServiceInstanceUUID's
     */
    public List<String> getServiceInstanceUUID(String connectorName);

    /**
     * A list of ServiceInstances associated with the connectorName which are configured and are enabled
     * 
     * @param connectorName
     *            Name of the connector
     * @return list of ServiceInstances
     */
    public List<ServiceInstance> getServiceInstances(String connectorName);

    /**
     * list of all the ServiceInstance which are available
     * 
     * @return
     */
    public List<ServiceInstance> getAllServiceInstances();

    /**
     * Method to get Service Instance based on name
     * 
     * @param name
     * @return
     * 
     */
    public ServiceInstance getInstance(String name);

    /**
     * Method to get a list of configurations available for particular service instance.
     * 
     * @param name
     * @return
     */
    public List<ServiceInstanceConfig> getInstanceConfiguration(String name);

    /**
     * Method to update Service Instance
     * 
     * @param serviceInstance
     */
    public void updateServiceInstance(ServiceInstance serviceInstance);

    /**
     * update usageMarker for service Instance
     * 
     * @param serviceInstanceUuid
     * @param usageMarker
     */
    public void updateUsageMarker(String serviceInstanceUuid, String usageMarker);

    /**
     * update event marker for service instance
     * 
     * @param serviceInstanceUuid
     * @param eventMarker
     */
    public void updateEventMarker(String serviceInstanceUuid, String eventMarker);

    /**
     * Method to get a Service Instance by its UUID
     * 
     * @param uuid
     * @return
     */
    public ServiceInstance getInstanceByUUID(String uuid);

    /**
     * Method to get list of all the instances that are specific to a particular Service
     * 
     * @param serviceType
     * @return
     */
    public List<ServiceInstance> getAllInstances(String serviceType);

    /**
     * list of all service instance belonging to a particular category
     * 
     * @param category
     * @return
     */
    public List<Service> getAllServicesByCategory(String category);

    /**
     * Method to get the service resource based on id
     * 
     * @param resourceID
     * 
     * @return ServiceResourceType
     */
    public ServiceResourceType getServiceResourceTypeById(long resourceID);

    /**
     * Method to get the usage type based on ID
     * 
     * @param usageTypeID
     * 
     * @return ServiceUsageType
     */
    public ServiceUsageType getServiceUsageTypeById(long usageTypeID);

    /**
     * @param serviceType
     * @return
     */
    public List<String> getAllCategories(String serviceType);

    /**
     * @param services
     * @return
     */
    public Map<String, Integer> getServiceCountPerCategory(List<Service> services);

    /**
     * @param serviceType
     * @return
     */
    public List<Service> getAllEnabledServices(String serviceType);

    /**
     * @param roles
     * @param tenantRolesMap
     */
    public void persistCloudServiceRoles(BootstrapServiceXmlBean.Roles roles, Map<String, List<String>> tenantRolesMap);

    /**
     * @param serviceInstance
     * @param configurer
     * @return
     */
    public List<ServiceInstanceConfig> getInstanceConfiguration(ServiceInstance serviceInstance,
            ServiceInstanceConfigurer configurer);

    /**
     * @param serviceInstance
     */
    public void saveServiceInstance(ServiceInstance serviceInstance);

    /**
     * @param name
     * @param serviceInstance
     * @param configurer
     */
    public ServiceInstanceConfig getInstanceConfiguration(String name, ServiceInstance serviceInstance,
            ServiceInstanceConfigurer configurer);

    /**
     * fetches ServiceUsageTypeUomScale for a service based on name and service name
     * 
     * @param uomScaleName
     * @param serviceName
     * @return
     */
    public List<ServiceUsageTypeUomScale> getServiceUsageTypeUomScales(String uomScaleName, String serviceName);

    /**
     * fetches ServiceResourceType based on name and service name
     * 
     * @param resourceTypeName
     * @param servicename
     * @return
     */
    public ServiceResourceType getServiceResourceType(String resourceTypeName, String servicename);

    /**
     * retrieves ServiceResourceTypeGroupComponent based on resourcetypegroup name and service name
     * 
     * @param resourceTypeGroupName
     * @param servicename
     * @return
     */
    public List<ServiceResourceTypeGroupComponent> getResourceComponents(String resourceTypeGroupName,
            String servicename);

    /**
     * @param po
     * @param servName
     * @return
     */
    public Map<String, String> getAccountControls(Tenant po, String servName);

    /**
     * @param u
     * @param po
     * @param servName
     * @param localeable
     * @param isAdmin Admin or User (PO) specific
     * @return
     */
    public List<Map<String, String>> getApiCredentials(User u, Tenant po, String servName, Locale localeable,
            Boolean isAdmin);

    /**
     * @param servInstance
     * @return
     */
    String getJspPath(Service servInstance);

    /**
     * @param servInstance
     * @return
     */
    String getTermsAndConditions(Service servInstance);

    /**
     * @param service
     * @return
     */
    BootstrapServiceXmlBean.Roles getRoles(Service service);

    /**
     * @param instance
     * @return
     */
    List<BootstrapServiceXmlBean.Roles.Role> getRolesForService(Service instance);

    /**
     * @param instances
     * @return
     */
    Map<String, Integer> getInstanceCountPerCategoryMap(Map<ServiceInstance, Boolean> instances);

    /**
     * @param serviceInstance
     */
    List<ServiceUsageType> getUsageTypesWithNoProduct(ServiceInstance serviceInstance);

    /**
     * Retrieves tenant and global roles 
     * @param service
     * @return
     */
    Map<String, List<BootstrapServiceXmlBean.Roles.Role>> getTenantAndGlobalRoles(Service service);

    /**
     * This method provide alist of base connectors.
     * 
     * @param connectors
     * @param statusEnabled
     * @return
     */
    public List<BaseConnector> getEnabledConnectors(List<String> connectors, boolean statusEnabled);

    /**
     * Overload of getTermsAndConditions(Service) that takes no service. Interface members are
     * public whether or not the modifier is written, as with getJspPath and the other unmodified
     * methods here.
     */
    String getTermsAndConditions();
    
    /**
     * 
     * @param connectors
     * @return
     */
    public List<BaseConnector> getEnabledConnectors(List<String> connectors);
}
