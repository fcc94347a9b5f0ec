/*
 * Declares queries and updates for connector services and their instances. Services can be fetched
 * by UUID, type, category or enabled flag, along with instance lists, instance configuration
 * entries, resource and usage types by id, per-category service counts and UOM scales. It also
 * persists profile role mappings. CloudAdapterCategory lists the category codes, each carrying a
 * string equal to its own constant name.
 */
package com.pelvaro.cpbm.platform.admin.service;

import com.pelvaro.cpbm.platform.admin.service.utils.BootstrapServiceXmlBean;
import com.galvedex.model.Service;
import com.galvedex.model.ServiceConfigurationMetadata;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceInstanceConfig;
import com.galvedex.model.ServiceInstanceConfigurer;
import com.galvedex.model.ServiceResourceType;
import com.galvedex.model.ServiceUsageType;
import com.galvedex.model.ServiceUsageTypeUomScale;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ConnectorConfigurationManager {

    List<Service> getAllServices();

    List<Service> getAllServicesByType(String serviceType);

    List<String> getServiceUUIDs();

    Service getService(String serviceUUID);

    Set<ServiceConfigurationMetadata> getServiceConfigurationMetaData(String serviceUUID);

    List<String> getServiceInstanceUUID(String serviceUUID);

    List<ServiceInstance> getServiceInstances(String serviceUUId);

    List<ServiceInstance> getAllServiceInstances();

    ServiceInstance getInstance(String instanceUUID);

    /**
     * Overloaded three ways: by instance UUID for a list, by instance and configurer type for a
     * list, and by config name for a single entry.
     */
    List<ServiceInstanceConfig> getInstanceConfiguration(String instanceUUID);

    void updateServiceInstance(ServiceInstance instance);

    public ServiceInstance getInstanceByUUID(String instanceUUID);

    /**
     * Lists instances for a service UUID like getServiceInstances, but the implementation resolves
     * the Service entity rather than its numeric id.
     */
    List<ServiceInstance> getAllInstances(String serviceUuid);

    List<Service> getAllServicesByCategory(String category);

    ServiceResourceType getServiceResourceTypeById(long id);

    ServiceUsageType getServiceUsageTypeById(long id);
    
    /**
     * The argument is a service type, not a category; null gives the categories of all services.
     */
    List<String> getAllCategories(String type);

    /**
     * Keys are service categories, each mapped to how many of the given services fall in it; the
     * implementation also adds an All entry with the total.
     */
    Map<String, Integer> getServiceCountPerCategory(List<Service> services);

    List<Service> getAllEnabledServices(String category);

    /**
     * The map is keyed by profile id as a string, and each value holds the role names to set on
     * that profile.
     */
    void persistCloudServiceRoles(BootstrapServiceXmlBean.Roles cloudServiceRoles, Map<String, List<String>> profileRoleMapping);

    List<ServiceInstanceConfig> getInstanceConfiguration(ServiceInstance instance, ServiceInstanceConfigurer type);
    
    void saveServiceInstance(ServiceInstance instance);
    
    public ServiceInstanceConfig getInstanceConfiguration(String configName, ServiceInstance instance,
            ServiceInstanceConfigurer serviceInstanceConfigurer);
    
    /**
     * Get a list of uom scales for current user selected uom
     */
    public List<ServiceUsageTypeUomScale> getServiceUsageTypeUomScales(String serviceUuid,
            String uomName);

    enum CloudAdapterCategory

    {
        IAAS("IAAS"),
         STAAS("STAAS"),
         DAAS("DAAS"),
         SAAS("SAAS"),
         PAAS("PAAS"),
         WAAS("WAAS"),
         DIAAS("DIAAS"),
         DBAAS("DBAAS"),
         ITAAS("ITAAS"),
         MAAS("MAAS"),
         NAAS("NAAS");
        /**
         * Holds the code returned by getCloudAdapterCategory; set once by the constructor.
         */
        private String category;

        CloudAdapterCategory(String category) {
            this.category = category;
        }

        public String getCloudAdapterCategory() {
            return category;
        }
    }
}
