/*
 * Implements ConnectorConfigurationManager as a Spring service bean that mostly forwards to DAOs.
 * A service UUID is first resolved to a numeric id or an entity, and that key is then used to
 * fetch instances or configuration entries. The class-level @Transactional gives every public
 * method a transaction; query methods narrow it to readOnly, while methods without their own
 * annotation run read-write. Two methods do work in memory, counting services per category and
 * picking UOM scales from a service's usage types, and role mappings are applied through
 * ProfileService.
 */
package com.pelvaro.cpbm.platform.admin.service.impl;

import com.pelvaro.cpbm.platform.admin.service.ConnectorConfigurationManager;
import com.pelvaro.cpbm.platform.admin.service.utils.BootstrapServiceXmlBean;
import com.galvedex.model.Profile;
import com.galvedex.model.ServiceConfigurationMetadata;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceInstanceConfig;
import com.galvedex.model.ServiceInstanceConfigurer;
import com.galvedex.model.ServiceResourceType;
import com.galvedex.model.ServiceUsageType;
import com.galvedex.model.ServiceUsageTypeUom;
import com.galvedex.model.ServiceUsageTypeUomScale;
import com.galvedex.persistence.AuthorityDAO;
import com.galvedex.persistence.ServiceConfigurationMetaDataDAO;
import com.galvedex.persistence.ServiceDAO;
import com.galvedex.persistence.ServiceInstanceConfigurationDAO;
import com.galvedex.persistence.ServiceInstanceDao;
import com.galvedex.persistence.ServiceResourceTypeDAO;
import com.galvedex.persistence.ServiceUsageTypeDAO;
import com.galvedex.service.ProfileService;
import com.galvedex.service.UserService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The bean name connectorConfigurationManagerService is the name that name-based injection must
 * use.
 */
@Transactional
@Service("connectorConfigurationManagerService")
public class ConnectorConfigurationManagerImpl implements ConnectorConfigurationManager {

    /**
     * Configuration DAO behind all three getInstanceConfiguration overloads.
     */
    @Autowired
    private ServiceInstanceConfigurationDAO serviceInstanceMetadatDao;

    @Autowired
    private ServiceDAO serviceDAO;
    
    @Autowired
    private ServiceResourceTypeDAO serviceResourceTypeDAO;
    
    @Autowired
    private ServiceUsageTypeDAO serviceUsageTypeDAO;

    @Autowired
    private ServiceInstanceDao serviceInstanceDAO;

    @Autowired
    private AuthorityDAO authorityDAO;

    @Autowired
    private ProfileService profileService;

    @Autowired
    protected UserService userService;

    @Autowired
    protected ServiceConfigurationMetaDataDAO serviceConfigurationMetaDataDAO;

    @Override
    @Transactional(readOnly = true)
    public List<com.galvedex.model.Service> getAllServices() {
        List<com.galvedex.model.Service> serviceList = serviceDAO.getAllServices();
        
        return serviceList;
    }

    @Override
    @Transactional(readOnly = true)
    public List<String> getServiceUUIDs() {
        List<String> uuidList = serviceDAO.getServiceUuids();
        return uuidList;
    }

    @Override
    @Transactional(readOnly = true)
    public List<String> getServiceInstanceUUID(String serviceUUID) {
        // Two lookups: the UUID is turned into the service's numeric id, which the instance DAO
        // then filters by.
        Long id = serviceDAO.getServiceId(serviceUUID);
        List<String> uuidList = serviceInstanceDAO.getServiceInstanceUUID(id);
        return uuidList;
    }

    @Override
    @Transactional(readOnly = true)
    public com.galvedex.model.Service getService(String serviceUUID) {
        com.galvedex.model.Service service = serviceDAO.getService(serviceUUID);
        return service;
    }

    @Override
    @Transactional(readOnly = true)
    public List<com.galvedex.model.Service> getAllServicesByType(String serviceType) {
        List<com.galvedex.model.Service> serviceList = serviceDAO.getServiceByType(serviceType);
        return serviceList;
    }

    @Override
    @Transactional(readOnly = true)
    public Set<ServiceConfigurationMetadata> getServiceConfigurationMetaData(String serviceUUID) {
        // Calls getService on this instance directly, so it runs in the caller's transaction
        // rather than through the Spring proxy.
        com.galvedex.model.Service service = getService(serviceUUID);
        // No matching service yields null, not an empty set, so callers must tell the two apart.
        if (service == null) {
            return null;
        } else {
            Set<ServiceConfigurationMetadata> configData = service.getServiceConfigurationMetadata();
            return configData;
        }
    }

    @Override
    @Transactional(readOnly = true)
    public List<ServiceInstance> getServiceInstances(String serviceUUID) {
        Long serviceID = serviceDAO.getServiceId(serviceUUID);
        List<ServiceInstance> serviceInstanceList = serviceInstanceDAO.getAllServiceInstance(serviceID);
        return serviceInstanceList;

    }

    @Override
    @Transactional(readOnly = true)
    public ServiceInstance getInstance(String instanceUUID) {
        ServiceInstance serviceInstance = serviceInstanceDAO.getServiceInstance(instanceUUID);
        return serviceInstance;
    }

    @Override
    @Transactional(readOnly = true)
    public List<ServiceInstanceConfig> getInstanceConfiguration(String instanceUUID) {
        Long instanceID = serviceInstanceDAO.getInstanceId(instanceUUID);
        // An unknown instance UUID likewise returns null rather than an empty list.
        if (instanceID != null) {
            return serviceInstanceMetadatDao.getServiceInstanceConfiguration(instanceID);
        } else {
            return null;
        }
    }

    @Override
    @Transactional(readOnly = true)
    public List<ServiceInstance> getAllServiceInstances() {
        List<ServiceInstance> serviceInstancesList = serviceInstanceDAO.getAllServiceInstances();
        return serviceInstancesList;
    }

    @Override
    @Transactional
    public void updateServiceInstance(ServiceInstance serviceInstance) {
        serviceInstanceDAO.merge(serviceInstance);
    }

    @Override
    @Transactional
    public void saveServiceInstance(ServiceInstance serviceInstance) {
        serviceInstanceDAO.save(serviceInstance);
    }

    @Transactional(readOnly = true)
    public List<ServiceInstance> getAllInstances(String serviceUuid) {
        // Passes the Service entity, not its id, which sets it apart from getServiceInstances,
        // where the numeric id is looked up first.
        return serviceInstanceDAO.getAllServiceInstances(getService(serviceUuid));
    }

    /**
     * Has no method-level annotation, nor do several lookups below, so the class-level read-write
     * transaction applies.
     */
    public List<com.galvedex.model.Service> getAllServicesByCategory(String category) {
        return serviceDAO.getAllServicesByCategory(category);
    }

    public List<com.galvedex.model.Service> getAllEnabledServices(String category) {
        return serviceDAO.getAllEnabledServices(category);
    }

    @Override
    public ServiceInstance getInstanceByUUID(String instanceUUID) {
        return serviceInstanceDAO.getInstanceByUUID(instanceUUID);
    }

    @Override
    public ServiceResourceType getServiceResourceTypeById(long resourceTypeId) {
        return serviceResourceTypeDAO.find(resourceTypeId);
    }

    public List<String> getAllCategories(String type) {
        return serviceDAO.getAllCategories(type);

    }

    /**
     * Delegates to findByTargetTypeId with the arguments in configurer-first order and returns the
     * DAO's list as it comes.
     */
    public List<ServiceInstanceConfig> getInstanceConfiguration(ServiceInstance instance, ServiceInstanceConfigurer type) {
        return serviceInstanceMetadatDao.findByTargetTypeId(type, instance);

    }

    @Override
    public Map<String, Integer> getServiceCountPerCategory(List<com.galvedex.model.Service> services) {

        // Worked example: services with categories IAAS, IAAS and SAAS give {IAAS=2, SAAS=1,
        // All=3}. HashMap accepts a null key, so services without a category are counted under
        // null.
        Map<String, Integer> servicesCountPerCategory = new HashMap<String, Integer>();
        for (com.galvedex.model.Service service : services) {
            Integer count = servicesCountPerCategory.get(service.getCategory());
            if (count == null) {
                servicesCountPerCategory.put(service.getCategory(), 1);
            } else {
                servicesCountPerCategory.put(service.getCategory(), count + 1);
            }

        }
        // The total is put in after the loop, so a category literally named All is overwritten by
        // the overall count.
        servicesCountPerCategory.put("All", services != null ? services.size() : 0);
        return servicesCountPerCategory;
    }

    /*
     * Get all the profile IDs and Roles to be mapped and save the roles for
     * each profile
     */
    public void persistCloudServiceRoles(BootstrapServiceXmlBean.Roles cloudServiceRoles, Map<String, List<String>> profileRoleMapping) {

        // Keys are profile ids as decimal strings; Long.parseLong throws NumberFormatException on
        // a non-numeric key.
        Set<String> profileIds = profileRoleMapping.keySet();

        for (String profileId : profileIds) {

            Profile profile = profileService.getProfile(Long.parseLong(profileId));
            List<String> roles = profileRoleMapping.get(profileId);
            // Profiles whose role list is null or empty are fetched but left unchanged; otherwise
            // the list is copied into an array for ProfileService.update.
            if (CollectionUtils.isNotEmpty(roles))
                profileService.update(profile, roles.toArray(new String[roles.size()]));
        }
    }

    @Override
    @Transactional(readOnly = true)
    public ServiceInstanceConfig getInstanceConfiguration(String configName, ServiceInstance instance,
            ServiceInstanceConfigurer configurationFor) {
        // Several entries may match the name; only the first in the DAO's order is returned, and
        // null when none match.
        List<ServiceInstanceConfig> configs = serviceInstanceMetadatDao.findByTargetTypeIdAndName(configName, configurationFor, instance, null);
        if (!configs.isEmpty()) {
            return configs.get(0);
        }
        return null;
    }
    
    @Override
    public List<ServiceUsageTypeUomScale> getServiceUsageTypeUomScales(String serviceUuid,
            String uomName) {
        // Scans the service's usage types in list order and keeps the scales of the first one
        // whose UOM name equals uomName, case-sensitively. Example: usage types with UOMs GB,
        // Hours, Hours and uomName Hours return only the second type's scales, because of the
        // break. No match gives an empty list, never null.
        com.galvedex.model.Service service = getService(serviceUuid);
        List<ServiceUsageTypeUomScale> scalesToBeReturned = new ArrayList<ServiceUsageTypeUomScale>();
        List<ServiceUsageType> serviceUsageTypes = service.getServiceUsageTypes();
        for (ServiceUsageType serviceUsageType : serviceUsageTypes) {
            ServiceUsageTypeUom serviceUsageTypeUom = serviceUsageType.getServiceUsageTypeUom();
            if(serviceUsageTypeUom.getName().equals(uomName)){
                scalesToBeReturned.addAll(serviceUsageTypeUom.getServiceUsageTypeUomScale());
                break;
            }
        }
        return scalesToBeReturned;
    }
    
    
    @Override
    public ServiceUsageType getServiceUsageTypeById(long id) {
        // Plain lookup by primary key, like getServiceResourceTypeById, under the class-level
        // read-write transaction.
        return serviceUsageTypeDAO.find(id);
    }
    
}
