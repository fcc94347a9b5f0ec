/*
 * Declares connector registration and management. A service definition is registered from an XML
 * string or stream tagged with a bundle symbolic name and version, and such XML can be validated
 * on its own. Instances are added and updated with parameter lists, and connectors are resolved as
 * BaseConnector objects by service, instance UUID or connector type. Instances can also be listed
 * by category or type, OSS categories toggled and connectors loaded into the system, with results
 * reported through a ServiceResponse.
 */
package com.pelvaro.cpbm.platform.admin.service;

import com.pelvaro.cpbm.platform.admin.service.exceptions.ConnectorManagementServiceException;
import com.pelvaro.cpbm.platform.admin.service.utils.ServiceResponse;
import com.pelvaro.cpbm.platform.spi.BaseConnector;
import com.pelvaro.cpbm.platform.spi.CloudConnectorFactory;
import com.galvedex.model.AccountType;
import com.galvedex.model.Service;
import com.galvedex.model.ServiceInstance;
import com.galvedex.service.exceptions.DuplicateValueForUniqueServiceConfigException;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;

public interface ConnectorManagementService {

    ServiceResponse register(String serviceXml, String bundleSymbolicName, String bundleVersion);

    ServiceResponse register(InputStream inputStream, String bundleSymbolicName, String bundleVersion);

    /**
     * Declares a bare Exception, so callers must handle any failure type; updateInstance does the
     * same.
     */
    void addInstance(ServiceInstance instance, ServiceResponse response, List<HashMap<String, Object>> parameters) throws Exception;

    List<BaseConnector> getAllServiceInstances(String serviceUUID);

    List<BaseConnector> getAllServiceInstances(Service service);

    BaseConnector getServiceInstance(String ServiceInstanceUuid);

    BaseConnector getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType forEntityAction);

    List<ServiceInstance> getCloudTypeServiceInstances();

    List<ServiceInstance> getServiceInstanceByCategory(String category);

    List<ServiceInstance> getAllServiceInstances(String category, String type);

    /**
     * Checks an uploaded service XML against the given bundle symbolic name and version; problems are
     * raised as ConnectorManagementServiceException.
     */
    public String validateServiceXml(InputStream inputStream, String bundleSymbolicName, String bundleVersion,
            ServiceResponse serviceResponse) throws ConnectorManagementServiceException;

    void updateInstance(ServiceInstance entity, ServiceResponse res, List<HashMap<String, Object>> parameters) throws Exception;

    void enableDisableOSS(String category, boolean flag);

    String saveServiceType(Service targetService);

    List<ServiceInstance> getOSSTypeServiceInstances();

    /**
     * Exposes the JAXB context, the standard javax.xml.bind entry point for binding XML to Java
     * objects.
     */
    JAXBContext getJc();

    void loadConnectorsToSystem();

    /**
     * Returns a boolean and may throw DuplicateValueForUniqueServiceConfigException, the only
     * method here declaring that checked exception.
     */
    boolean addUpdateAccountControlsForInstance(AccountType accountType, ServiceInstance instance, boolean isUpdate, Map<String,String> params)
            throws DuplicateValueForUniqueServiceConfigException;
}
