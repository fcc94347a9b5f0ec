/*
 * Answers administrative queries about services, service instances, their configuration, resource
 * types, usage types and roles, mostly by delegating to the injected DAOs and then filtering,
 * counting or reshaping the results. Per-service files are read from a directory built from the
 * configured services data path plus the service name and vendor version. Role definitions come
 * from each service's serviceDefinition.xml, unmarshalled with the JAXB context held by the
 * connector management service. Connectors are resolved through that same service. One global
 * terms-and-conditions text is loaded into a static field after construction and served from
 * memory afterwards.
 */
package com.pelvaro.cpbm.platform.admin.service.impl;

import com.pelvaro.cpbm.platform.admin.service.ConnectorConfigurationManager;
import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.pelvaro.cpbm.platform.admin.service.utils.BootstrapServiceXmlBean;
import com.pelvaro.cpbm.platform.admin.service.utils.BootstrapServiceXmlBean.Roles;
import com.pelvaro.cpbm.platform.admin.service.utils.BootstrapServiceXmlBean.Roles.Role;
import com.pelvaro.cpbm.platform.spi.BaseConnector;
import com.pelvaro.cpbm.platform.spi.CloudConnector;
import com.galvedex.model.AccountControlServiceConfigMetadata;
import com.galvedex.model.Product;
import com.galvedex.model.Profile;
import com.galvedex.model.Revision;
import com.galvedex.model.SecurityContextScope;
import com.galvedex.model.ServiceConfiguration;
import com.galvedex.model.ServiceConfigurationMetadata;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceInstanceConfig;
import com.galvedex.model.ServiceInstanceConfigurer;
import com.galvedex.model.ServiceResourceType;
import com.galvedex.model.ServiceResourceTypeGroup;
import com.galvedex.model.ServiceResourceTypeGroupComponent;
import com.galvedex.model.ServiceUsageType;
import com.galvedex.model.ServiceUsageTypeUom;
import com.galvedex.model.ServiceUsageTypeUomScale;
import com.galvedex.model.Tenant;
import com.galvedex.model.TenantHandle;
import com.galvedex.model.User;
import com.galvedex.model.UserHandle;
import com.galvedex.persistence.AuthorityDAO;
import com.galvedex.persistence.ServiceConfigurationMetaDataDAO;
import com.galvedex.persistence.ServiceDAO;
import com.galvedex.persistence.ServiceInstanceConfigurationDAO;
import com.galvedex.persistence.ServiceInstanceDao;
import com.galvedex.persistence.ServiceResourceTypeDAO;
import com.galvedex.persistence.ServiceUsageTypeDAO;
import com.galvedex.portal.config.Configuration;
import com.galvedex.service.ConfigurerService;
import com.galvedex.service.CurrencyValueService;
import com.galvedex.service.ProductService;
import com.galvedex.service.ProfileService;
import com.galvedex.service.TenantService;
import com.galvedex.service.UserService;
import com.galvedex.service.exceptions.CloudServiceException;
import com.galvedex.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Transactional
@Service("connectorConfigurationManagerService")
public class ConnectorConfigurationManagerImpl implements ConnectorConfigurationManager {

    /**
     * Source of the per-instance configuration rows returned by the getInstanceConfiguration
     * overloads.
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
    protected MessageSource messageSource;

    @Autowired
    TenantService tenantService;

    /**
     * Portal settings read for the directory-service flag, the services data path and the terms
     * file location.
     */
    @Autowired
    protected Configuration config;

    @Autowired
    protected ServiceConfigurationMetaDataDAO serviceConfigurationMetaDataDAO;

    /**
     * Resolves connectors by instance UUID and supplies the JAXBContext used to parse service
     * definition files.
     */
    @Autowired
    protected ConnectorManagementService connectorManagementService;

    @Autowired
    protected ConfigurerService configurerService;
    
    @Autowired
    protected CurrencyValueService currencyValueService;
    
    @Autowired
    public ProductService productService;

    protected Logger logger = Logger.getLogger(getClass());

    @Override
    @Transactional(readOnly = true)
    public List<com.galvedex.model.Service> getAllServices() {
        return serviceDAO.getAllServices();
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
        // The service UUID is first turned into its numeric id, because the instance DAO looks
        // instances up by service id.
        Long id = serviceDAO.getServiceId(serviceUUID);
        List<String> uuidList = serviceInstanceDAO.getServiceInstanceUUID(id);
        return uuidList;

    }

    @Override
    @Transactional(readOnly = true)
    public com.galvedex.model.Service getService(String serviceUUID) {
        return serviceDAO.getService(serviceUUID);
    }

    @Override
    @Transactional(readOnly = true)
    public List<com.galvedex.model.Service> getAllServicesByType(String serviceType) {
        return serviceDAO.getServiceByType(serviceType);
    }

    @Override
    @Transactional(readOnly = true)
    public Set<ServiceConfigurationMetadata> getServiceConfigurationMetaData(String serviceUUID) {
        com.galvedex.model.Service service = getService(serviceUUID);
        if (service == null) {
            return null;
        }
        Set<ServiceConfigurationMetadata> configData = service.getServiceConfigurationMetadata();
        return configData;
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
        // An unknown instance UUID yields a null id, and the method then returns null rather than
        // an empty list.
        Long instanceID = serviceInstanceDAO.getInstanceId(instanceUUID);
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

    /**
     * REQUIRES_NEW runs the update in its own transaction, which commits on return even if the
     * caller's surrounding transaction later rolls back, so the usage marker survives a failed
     * caller.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void updateUsageMarker(String serviceInstanceUuid, String marker) {
        // The instance is looked up and then saved with only its marker changed; an unknown UUID
        // gives no instance to update.
        ServiceInstance serviceInstance = getInstanceByUUID(serviceInstanceUuid);
        serviceInstance.setUsageMarker(marker);
        serviceInstanceDAO.save(serviceInstance);
    }

    /**
     * Same independent-transaction pattern as updateUsageMarker, but for the event marker.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void updateEventMarker(String serviceInstanceUuid, String marker) {
        ServiceInstance serviceInstance = getInstanceByUUID(serviceInstanceUuid);
        serviceInstance.setEventMarker(marker);
        serviceInstanceDAO.save(serviceInstance);
    }

    @Override
    @Transactional
    public void saveServiceInstance(ServiceInstance serviceInstance) {
        serviceInstanceDAO.save(serviceInstance);
    }

    @Override
    @Transactional(readOnly = true)
    public List<ServiceInstance> getAllInstances(String serviceUuid) {

        return serviceInstanceDAO.getAllServiceInstances(getService(serviceUuid));
    }

    @Override
    public List<com.galvedex.model.Service> getAllServicesByCategory(String category) {
        return serviceDAO.getAllServicesByCategory(category);
    }

    @Override
    public List<com.galvedex.model.Service> getAllEnabledServices(String category) {
        return serviceDAO.getAllEnabledServices(category);
    }

    @Override
    public ServiceInstance getInstanceByUUID(String instanceUUID) {
        return serviceInstanceDAO.getInstanceByUUID(instanceUUID);
    }

    @Override
    public ServiceResourceType getServiceResourceTypeById(long id) {
        return serviceResourceTypeDAO.find(id);
    }

    @Override
    public List<String> getAllCategories(String type) {
        return serviceDAO.getAllCategories(type);
    }

    @Override
    public List<ServiceInstanceConfig> getInstanceConfiguration(ServiceInstance instance,
            ServiceInstanceConfigurer type) {
        return serviceInstanceMetadatDao.findByTargetTypeId(type, instance);
    }

    /**
     * Returns {@link Map} containing a count of services present in each
     * category
     */
    @Override
    public Map<String, Integer> getServiceCountPerCategory(List<com.galvedex.model.Service> services) {
        Map<String, Integer> servicesCountPerCategory = new HashMap<String, Integer>();
        for (com.galvedex.model.Service service : services) {

            // Counts are kept per category name. For services in categories A, A, B the map ends
            // as A=2, B=1, and "All"=3 is added after the loop.
            Integer count = servicesCountPerCategory.get(service.getCategory());
            if (count == null) {
                servicesCountPerCategory.put(service.getCategory(), 1);

            } else {
                servicesCountPerCategory.put(service.getCategory(), ++count);
            }

        }

        // The "All" entry is the total number of services and is written last, so it replaces any
        // category that is itself named "All".
        servicesCountPerCategory.put("All", services != null ? services.size() : 0);
        return servicesCountPerCategory;
    }

    @Override
    public void persistCloudServiceRoles(BootstrapServiceXmlBean.Roles cloudServiceRoles,
            Map<String, List<String>> profileRoleMapping) {
        // Keys are profile ids held as strings and parsed to long, so a non-numeric key throws
        // NumberFormatException.
        Set<String> profileIds = profileRoleMapping.keySet();

        for (String profileId : profileIds) {
            Profile profile = profileService.getProfile(Long.parseLong(profileId));
            List<String> roles = profileRoleMapping.get(profileId);
            // Profiles whose role list is null or empty are skipped, leaving their current roles
            // untouched.
            if (CollectionUtils.isNotEmpty(roles)) {
                profileService.update(profile, roles.toArray(new String[roles.size()]));
            }
        }
    }

    @Override
    @Transactional(readOnly = true)
    public ServiceInstanceConfig getInstanceConfiguration(String configName, ServiceInstance instance,
            ServiceInstanceConfigurer serviceInstanceConfigurer) {
        List<ServiceInstanceConfig> configs = serviceInstanceMetadatDao.findByTargetTypeIdAndName(configName,
                serviceInstanceConfigurer, instance, null);
        // Only the first matching configuration row is returned; null signals that no row has this
        // name.
        if (!configs.isEmpty()) {
            return configs.get(0);
        } else {
            return null;
        }
    }

    @Override
    public List<ServiceUsageTypeUomScale> getServiceUsageTypeUomScales(String serviceUuid, String uomName) {
        com.galvedex.model.Service service = getService(serviceUuid);
        List<ServiceUsageTypeUomScale> scalesToBeReturned = new ArrayList<ServiceUsageTypeUomScale>();
        List<ServiceUsageType> serviceUsageTypes = service.getServiceUsageTypes();
        // The scan stops at the first usage type whose unit-of-measure name matches. Only that
        // unit's scales are returned, and the result is an empty list when nothing matches.
        for (ServiceUsageType serviceUsageType : serviceUsageTypes) {
            ServiceUsageTypeUom serviceUsageTypeUom = serviceUsageType.getServiceUsageTypeUom();
            if (serviceUsageTypeUom.getName().equals(uomName)) {
                scalesToBeReturned.addAll(serviceUsageTypeUom.getServiceUsageTypeUomScale());
                break;
            }
        }
        return scalesToBeReturned;
    }

    @Override
    public ServiceUsageType getServiceUsageTypeById(long id) {

        return serviceUsageTypeDAO.find(id);
    }

    @Override
    public ServiceResourceType getServiceResourceType(String serviceInstanceUuid, String resourceTypeName) {
        ServiceResourceType serviceResourceType = null;
        // Blank arguments, an unknown instance or a name that no resource type of the instance's
        // service carries all lead to a null result. Otherwise the first type with an equal name
        // is returned.
        if (StringUtils.isNotBlank(serviceInstanceUuid) && StringUtils.isNotBlank(resourceTypeName)) {
            ServiceInstance serviceInstance = this.getInstanceByUUID(serviceInstanceUuid);
            if (serviceInstance != null) {
                com.galvedex.model.Service service = serviceInstance.getService();
                List<ServiceResourceType> resourceTypes = service.getServiceResourceTypes();
                for (ServiceResourceType resType : resourceTypes) {
                    if (resType.getResourceTypeName().equals(resourceTypeName)) {
                        serviceResourceType = resType;
                        break;
                    }
                }
            }
        }
        return serviceResourceType;
    }

    @Override
    public List<ServiceResourceTypeGroupComponent> getResourceComponents(String serviceInstanceUuid,
            String resourceTypeName) {
        List<ServiceResourceTypeGroupComponent> serviceResourceTypeGroupComponents = new ArrayList<ServiceResourceTypeGroupComponent>();
        ServiceResourceType serviceResourceType = getServiceResourceType(serviceInstanceUuid, resourceTypeName);
        // Components from all groups of the resource type are flattened in group order. An
        // unresolved resource type gives an empty list, never null.
        if (serviceResourceType != null) {
            for (ServiceResourceTypeGroup serviceResourceTypeGroup : serviceResourceType.getServiceResourceGroups()) {
                for (ServiceResourceTypeGroupComponent serviceResourceTypeGroupComponent : serviceResourceTypeGroup
                        .getServiceResourceGroupComponents()) {
                    serviceResourceTypeGroupComponents.add(serviceResourceTypeGroupComponent);
                }
            }
        }
        return serviceResourceTypeGroupComponents;
    }
    
    /**
     * Method returns registered API Credential for tenant, user
     */
    @Override
    public List<Map<String, String>> getApiCredentials(User user, Tenant currentTenant,
            String password, Locale locale,Boolean isTenant) {
        boolean authenticated = false;
        Map<String, String> credentialMap;
        String serviceInstanceUUID;
        Iterator<?> handlesIterator = null;
        List<Map<String, String>> credentialList = new ArrayList<Map<String, String>>();
        Set<UserHandle> userHandles;
        Object handle = null;
        // With the directory service enabled the password is not checked here; otherwise the
        // user's own authenticate(password) decides whether any credentials are returned.
        if (config
                .getBooleanValue(Configuration.Names.com_pelvaro_cpbm_portal_directory_service_enabled)) {
            authenticated = true;
        } else {
            authenticated = user.authenticate(password);
        }
        if (authenticated) {
        	// Tenant mode reloads the tenant through tenantService by its param and reads that
        	// tenant's handles; user mode reads the user's handles directly. Null handle sets
        	// leave the iterator null, so the loop is skipped.
        	if(isTenant) {
        		Tenant effectiveTenant = null;
        		String tenantPara = currentTenant.getParam();
        		effectiveTenant = tenantService.get(tenantPara);
		      Set<TenantHandle> tenantHandles = effectiveTenant.getTenantHandles();
		      if (tenantHandles != null) {
		          handlesIterator = tenantHandles.iterator();
		      }
	        } else {
	            userHandles = user.getUserHandles();
	            if (userHandles != null) {
	            	handlesIterator = userHandles.iterator();
	            }
	        }
            // Handles of both kinds pass through the untyped iterator and are cast back according
            // to isTenant.
            while (handlesIterator != null && handlesIterator.hasNext()) {
            	if(isTenant) {
            		handle =   handlesIterator.next();
            	} else {
            		handle = handlesIterator.next();
            	}
                credentialMap = new HashMap<String, String>();
                if(isTenant) {
                	credentialMap = ((TenantHandle) handle).getApiCredentials();
                } else {
                 	credentialMap = ((UserHandle) handle).getApiCredentials();
                }
                // Handles with no credential map are skipped, and so are handles whose instance
                // belongs to a service of type "OSS".
                if (credentialMap != null) {
                	if(isTenant) {
                		serviceInstanceUUID = ((TenantHandle)handle).getServiceInstanceId();
                	}else {
                		serviceInstanceUUID = ((UserHandle) handle).getServiceInstanceUuid();
                	}
                    ServiceInstance instance = this.getInstance(serviceInstanceUUID);
                    if(!(instance.getService().getType().equals("OSS"))){
                    	String instanceName = instance.getName();
                    	com.galvedex.model.Service service = instance.getService();
                    	String serviceName = service.getServiceName();
                    	// The display name is localised with the key serviceName +
                    	// ".service.name"; for a service named "compute" the key looked up is
                    	// "compute.service.name".
                    	serviceName = messageSource
                    			.getMessage(serviceName
                    					+ ".service.name", null, locale);
                    	// Three descriptive entries are added to the handle's credential map:
                    	// ServiceName, ServiceUuid and InstanceName. That map is then added to the
                    	// result list.
                    	credentialMap.put("ServiceName", serviceName);
                    	credentialMap.put("ServiceUuid", service.getUuid());
                    	credentialMap.put("InstanceName", instanceName);
                    	credentialList.add(credentialMap);
                    }
                }
            }
        }
        return credentialList;
    }
    
    
    @Override
    public Map<String, String> getAccountControls(Tenant tenant,
            String instanceParam) {
        // The instance row and the connector are both looked up by the same UUID. The connector
        // supplies the live control values, and the instance's service supplies the metadata used
        // to order them.
        ServiceInstance instance = this.getInstance(instanceParam);
        CloudConnector connector = (CloudConnector) connectorManagementService
                .getServiceInstance(instanceParam);

        Map<String, String> resLimitMap = null;
        if (connector != null) {
            // When no connector is found the result stays null.
            resLimitMap = connector.getAccountLifeCycleHandler().getControls(tenant);
        }

        if (resLimitMap != null && resLimitMap.size() > 0) {
            // The service's account-control metadata is sorted by its natural ordering. Only names
            // present in the connector's map are copied, in that order, into a LinkedHashMap.
            Set<AccountControlServiceConfigMetadata> properties = instance.getService()
                    .getAccountControlServiceConfigMetadata();
            List<AccountControlServiceConfigMetadata> sortedProperties = new ArrayList<AccountControlServiceConfigMetadata>(
                    properties);
            Collections.sort(sortedProperties);
            Map<String, String> sortedResourceLimitMap = new LinkedHashMap<String, String>();
            for (AccountControlServiceConfigMetadata accountControlServiceConfigMetadata : sortedProperties) {
                if (resLimitMap.containsKey(accountControlServiceConfigMetadata.getName())) {
                    sortedResourceLimitMap.put(
                            accountControlServiceConfigMetadata
                                    .getName(), resLimitMap.get(accountControlServiceConfigMetadata
                                    .getName()));
                }
            }
        }
        // The map returned here is the one produced by the connector.
        return resLimitMap;
    }

    @Override
    public String getJspPath(com.galvedex.model.Service service) {

        String jspProvidedByService = null;
        // Configuration entries registered for the service are scanned for the name "EDITOR". If
        // several match, the last one wins; if none match, the result is null.
        List<ServiceConfiguration> serviceConfigurationList = configurerService.findByConfigurer(service);
        if (CollectionUtils.isNotEmpty(serviceConfigurationList)) {
            for (ServiceConfiguration serviceConfiguration : serviceConfigurationList) {
                if ("EDITOR".equals(serviceConfiguration.getName())) {
                    jspProvidedByService = serviceConfiguration.getValue();
                }
            }
        }
        return jspProvidedByService;
    }

    @Override
    public String getTermsAndConditions(com.galvedex.model.Service service) {
        // The file name is appended to the service's data directory, which already ends with a
        // separator.
        String file = getServicesDataDirectory(service) + "TermsAndConditions.txt";
        return FileUtils.getFileContent(file);
    }

    /**
     * Builds datapath + separator + serviceName + "_" + vendorVersion + separator. With datapath
     * "/data", name "compute" and version "2" on Unix, this gives "/data/compute_2/".
     */
    private String getServicesDataDirectory(com.galvedex.model.Service service) {
        return config.getValue(Configuration.Names.com_pelvaro_cpbm_portal_settings_services_datapath)
                + File.separator + service.getServiceName() + "_" + service.getVendorVersion() + File.separator;
    }

    @Override
    public List<Role> getRolesForService(com.galvedex.model.Service service) {
        Roles role = getRoles(service);
        // A null Roles object, for example after a parse failure, is passed on as null rather than
        // as an empty list.
        return role != null ? role.getRole() : null;
    }

    @Override
    public Map<String, List<Role>> getTenantAndGlobalRoles(com.galvedex.model.Service service) {
        Map<String, List<Role>> roleMap = new HashMap<String, List<Role>>();

        List<Role> roles = getRolesForService(service);

        List<Role> globalRoles = new ArrayList<Role>();
        List<Role> tenantRoles = new ArrayList<Role>();

        // Roles whose scope falls within GLOBAL_ADMIN go to GLOBAL_ROLES and all others to
        // TENANT_ROLES. A scope string that is not an enum constant name makes valueOf throw
        // IllegalArgumentException.
        if (!CollectionUtils.isEmpty(roles)) {
            for (Role role : roles) {
                if (SecurityContextScope.isInScope(SecurityContextScope.Scope.valueOf(role.getScope()),
                        SecurityContextScope.Scope.GLOBAL_ADMIN)) {
                    globalRoles.add(role);
                } else {
                    tenantRoles.add(role);
                }
            }
        }
        // Both keys are always present, holding empty lists when the service defines no roles.
        roleMap.put("GLOBAL_ROLES", globalRoles);
        roleMap.put("TENANT_ROLES", tenantRoles);

        return roleMap;
    }

    @Override
    public Roles getRoles(com.galvedex.model.Service service) {

        // serviceDefinition.xml in the service's data directory is parsed into the bootstrap bean,
        // and only its roles section is returned.
        String filepath = getServicesDataDirectory(service) + "serviceDefinition.xml";

        BootstrapServiceXmlBean bootstrapXmlBean = null;
        try {
            // The JAXBContext is shared through the connector management service, and a fresh
            // Unmarshaller is created for each call.
            JAXBContext jc = connectorManagementService.getJc();
            Unmarshaller unmarshaller = jc.createUnmarshaller();
            bootstrapXmlBean = (BootstrapServiceXmlBean) unmarshaller.unmarshal(
                    new File(filepath));
        } catch (JAXBException e) {
            logger.error("Unexpected error..", e);
        }
        return bootstrapXmlBean != null ? bootstrapXmlBean.getRoles() : null;
    }

    /**
     * Returns {@link Map} containing a count of instance present in each
     * category
     */
    @Override
    public Map<String, Integer> getInstanceCountPerCategoryMap(Map<ServiceInstance, Boolean> serviceInstanceMap) {
        Map<String, Integer> serviceInstancesCountPerCategory = new HashMap<String, Integer>();
  
        // Counting works as in getServiceCountPerCategory but uses each instance key's category;
        // the Boolean values are not read.
        for (Entry<ServiceInstance, Boolean> entry : serviceInstanceMap.entrySet()) {
            Integer count = serviceInstancesCountPerCategory.get(entry.getKey().getCategory());
            if (count == null) {
                serviceInstancesCountPerCategory.put(entry.getKey().getCategory(), 1);
            } else {
                serviceInstancesCountPerCategory.put(entry.getKey().getCategory(), ++count);
            }

            // "All" is rewritten on every iteration with the total number of entries. With an
            // empty map the loop never runs, so no "All" entry is added.
            serviceInstancesCountPerCategory.put("All", serviceInstanceMap.entrySet() != null ? serviceInstanceMap
                    .entrySet().size() : 0);
        }
       
        return serviceInstancesCountPerCategory;
    }
    
    @Override
    public List<ServiceUsageType> getUsageTypesWithNoProduct (ServiceInstance instance){
        // The last revision in the list returned by productService is used; the list must hold at
        // least one revision, or get(-1) throws.
        List<Revision> allRPBRevisions = productService.getAllRevisions(null);
        Revision productRevision = allRPBRevisions.get(allRPBRevisions.size()-1);
        Map<ServiceUsageType, List<Product>> usageTypeProductMap = productService.getProductsByUsageType(productRevision, instance);
        List<ServiceUsageType> usageTypeListWithNoProduct = new ArrayList<ServiceUsageType>();
        for (ServiceUsageType serviceUsageType : instance.getService().getServiceUsageTypes()) {
            // A usage type counts as having no product when it is missing from the map or when it
            // maps to a null or empty product list.
            if(usageTypeProductMap.containsKey(serviceUsageType)){
                if (usageTypeProductMap.get(serviceUsageType) == null || usageTypeProductMap.get(serviceUsageType).size() == 0){
                   usageTypeListWithNoProduct.add(serviceUsageType);   
                }    
            }
            else{
                usageTypeListWithNoProduct.add(serviceUsageType);
            }
        }
        return usageTypeListWithNoProduct;
    }
    /**
     * Fetches the connector for each serviceInstanceUuid in the list. If
     * rollbackOnException is false, only enabled services are looked up; OSS
     * instances are tried as a fallback. Lookup failures are logged and the
     * instance is skipped.
     */
    @Override
    @Transactional(readOnly = true)
    public List<BaseConnector> getEnabledConnectors(List<String> serviceInstanceUuidList , boolean rollbackOnException) {

        // The result list is pre-sized to the input size; it can end up shorter, because
        // unresolved or failing UUIDs are left out while input order is kept.
        List<BaseConnector> enabledServices = new ArrayList<BaseConnector>(serviceInstanceUuidList.size());
        BaseConnector connector = null;
        for (String serviceInstanceUuid : serviceInstanceUuidList) {
            try{
            if(rollbackOnException){
                connector = connectorManagementService.getServiceInstance(serviceInstanceUuid);
            }
            else{
                connector = connectorManagementService.getServiceInstanceForEnabledServices(serviceInstanceUuid);
            }
            // The OSS lookup runs whenever the first lookup returned null, in both modes.
            if(connector == null){
                connector = connectorManagementService.getOSSServiceInstance(serviceInstanceUuid);
            }
            if(connector !=null){
                enabledServices.add(connector);
            }
            }catch(CloudServiceException e){
                logger.error("error while fetching service instance with uuid "+serviceInstanceUuid,e);
            }
        }
        return enabledServices;
    }
 
    /**
     * Static, so it is shared by every instance of this class. It stays empty until
     * postInitialization reads the file, and stays empty if that read fails.
     */
    private static String tncString = "";
    
    @Override
    public String getTermsAndConditions() {
        return tncString;
    }

    /**
     * Runs once after dependency injection, so config is available when the file location is
     * resolved.
     */
    @PostConstruct
    public void postInitialization() {
        fetchCpbmTermsAndCondition();
    }
    
    // Reads the terms and conditions file into tncString, joining lines without separators.
    private void fetchCpbmTermsAndCondition() {
        BufferedReader br = null;
        try {
            File file = new File(config.getTncFileLocation());
            br = new BufferedReader(new FileReader(file));
            // readLine strips line terminators, so the stored text holds no line breaks.
            String line = br.readLine();
            StringBuilder sb = new StringBuilder();
            while (line != null) {
                sb.append(line);
                line = br.readLine();
            }
            tncString = sb.toString();
        } catch (Exception e) {
            logger.error("Failed to read CPBM-Terms and Conditions file.");
        } finally {
            // The reader is closed in finally so the file handle is released even when reading
            // fails part way.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    logger.error("Failed Closing Reader for CPBM-Terms and Conditions file");
                }
            }
        }
    }

    /**
     * Works same as above method, except rollbackOnException flag is set to true by default.
     */
    @Override
    @Transactional(readOnly = true)
    public List<BaseConnector> getEnabledConnectors(List<String> serviceInstanceUuidList) {
        return getEnabledConnectors(serviceInstanceUuidList, true);
    }
}
