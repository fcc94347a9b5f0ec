package com.pelvaro.cpbm.platform.admin.service;

import com.pelvaro.cpbm.platform.admin.service.exceptions.ConnectorManagementServiceException;
import com.pelvaro.cpbm.platform.admin.service.utils.BootstrapServiceXmlBean;
import com.pelvaro.cpbm.platform.admin.service.utils.ServiceResponse;
import com.pelvaro.cpbm.platform.spi.BaseConnector;
import com.pelvaro.cpbm.platform.spi.CloudConnectorFactory;
import com.galvedex.model.AccountType;
import com.galvedex.model.Service;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceVersionInfo;
import com.galvedex.service.exceptions.DuplicateValueForUniqueServiceConfigException;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;

/**
 * This is Service Manager which deals with operations on service and service instance.
 * 
 */
public interface ConnectorManagementService {

    /**
     * This method will do the following in order on the cloud adaptors 1. Ask the connector to register itself with the service manager passing the connector context 2. get the details after configuring itself from
     * the connector context and persist it to the database 3. also update the version information for the service
     * 
     * @param name
     *            - connector to register
     * @param username
     *            - user which invoked this method
     * @param version
     *            - versionId
     * @return
     */
    public ServiceResponse register(String name, String username, String version);

    /**
     * This is the upload api - unzips the cloud-service.zip and persists all the meta-data in the database for the register and upload service
     * 
     * @param zipFile
     * @param username
     * @param version
     * @return
     */
    public ServiceResponse register(InputStream zipFile, String username, String version);

    /**
     * 
     * @param instance
     * @param response
     * @param configs
     */
    public void addInstance(ServiceInstance instance, ServiceResponse response, List<HashMap<String, Object>> configs)
            throws Exception;

    /**
     * get the list a connectors -- per service
     * 
     * @param serviceName
     * @return
     */
    public List<BaseConnector> getAllServiceInstances(String serviceName);

    /**
     * Get all serives instance based on service
     * 
     * @param service
     * @return
     */
    public List<BaseConnector> getAllServiceInstances(Service service);

    /**
     * Get instance of the service identifed by the service instance uuid
     * 
     * @param serviceInstanceUuid
     * @return
     */
    public BaseConnector getServiceInstance(String serviceInstanceUuid);

    /**
     * get instance of Enabled OSS SERVICE ONLY
     * 
     * @param serviceInstanceUuid
     * @return
     */
    public BaseConnector getServiceInstanceForEnabledServices(String serviceInstanceUuid);

    /**
     * get instance by the unique serviceInstanceUuid
     * 
     * @param servcieInstanceUUID
     * @return
     */
    public ServiceInstance getInstance(String servcieInstanceUUID);

    /**
     * Same signature as saveServiceInstance in ConnectorConfigurationManager, so a class
     * implementing both interfaces satisfies both with a single method.
     */
    public void saveServiceInstance(ServiceInstance serviceInstance);

    /**
     * @param type
     * @return
     */
    public BaseConnector getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType type);
    
    /**
     * get list of cloud Type service
     * 
     * @return List<ServiceInstance>
     */
    List<ServiceInstance> getCloudTypeServiceInstances();

    /**
     * @return List<ServiceInstance>
     */
    List<ServiceInstance> getServiceInstanceByCategory(String cloudType);

    /**
     * @param type
     * @param category
     * @return List<ServiceInstance>
     */

    List<ServiceInstance> getAllServiceInstances(String type, String category);

    /**
     * @return String
     * @throws ConnectorManagementServiceException
     */
    String validateServiceXml(InputStream archive, String cloudServiceContext, String user, ServiceResponse response)
            throws ConnectorManagementServiceException;

    /**
     * @param instance
     * @param response
     * @param configs
     */

    public void updateInstance(ServiceInstance instance, ServiceResponse response, List<HashMap<String, Object>> configs)
            throws Exception;

    /**
     * Ability to Enable/Disable registered OSS
     * 
     * @param instanceName
     * @param enabled
     */
    public void enableDisableOSS(String instanceName, boolean enabled);
    
    /**
     * @param cloudType
     * @return
     */
    String saveServiceType(Service cloudType);
    
    /**
     * get list of oss Type service
     * @return List<ServiceInstance>
     */
    List<ServiceInstance> getOSSTypeServiceInstances();
    
    /**
     * JAXBContext is thread-safe and may be shared, but the Marshaller and Unmarshaller made from
     * it are not, so create those per use rather than caching them.
     */
    JAXBContext getJc();
    
    /**
     * Takes no arguments and returns nothing, and declares no checked exception, so a failure can
     * only reach the caller as an unchecked exception.
     */
    public void loadConnectorsToSystem();
    
    /**
     * @param accountType
     * @param serviceInstance
     * @param enabled
     * @param map
     * @return
     */
    boolean addUpdateAccountControlsForInstance(AccountType accountType, ServiceInstance serviceInstance,
            boolean enabled, Map<String, String> map) throws DuplicateValueForUniqueServiceConfigException ;

    /**
     * @param manager
     * @param bean
     * @param connectorName
     * @param description
     * @param permissionProfiles
     * @param status
     */
    public void createServiceVersion(Service manager, BootstrapServiceXmlBean bean, String connectorName,
            String description, List<String> permissionProfiles, ServiceVersionInfo.ServiceVersionStatus status);

    /**
     * @param managerInfo
     * @param instream
     * @param version
     * @param description
     * @param permissionProfiles
     * @param status
     */
    public void createServiceVersion(Service managerInfo, InputStream instream, String version, String description,
            List<String> permissionProfiles, ServiceVersionInfo.ServiceVersionStatus status);
    
    /**
     * @param cloudType
     * @return
     */
    BaseConnector getOSSServiceInstance(String cloudType);
}
