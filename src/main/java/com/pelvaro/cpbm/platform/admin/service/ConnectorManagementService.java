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

    ServiceResponse register(String url, String className, String serviceType);

    ServiceResponse register(InputStream inputStream, String className, String serviceType);

    /**
     * Parameters arrive as a list of maps, one per configuration entry; any failure propagates as
     * a checked Exception.
     */
    void addInstance(ServiceInstance instance, ServiceResponse response, List<HashMap<String, Object>> parameters) throws Exception;

    List<BaseConnector> getAllServiceInstances(String serviceType);

    List<BaseConnector> getAllServiceInstances(Service service);

    BaseConnector getServiceInstance(String ServiceInstanceUuid);

    BaseConnector getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType forEntityAction);

    List<ServiceInstance> getCloudTypeServiceInstances();

    List<ServiceInstance> getServiceInstanceByCategory(String targetName);

    List<ServiceInstance> getAllServiceInstances(String type, String targetName);

    /**
     * Checks an uploaded service XML against the given configuration class; problems are raised as
     * ConnectorManagementServiceException.
     */
    public String validateServiceXml(InputStream inputStream, String serviceInstanceConfigurationClass, String serviceType,
            ServiceResponse serviceResponse) throws ConnectorManagementServiceException;

    void updateInstance(ServiceInstance entity, ServiceResponse res, List<HashMap<String, Object>> parameters) throws Exception;

    /**
     * The flag enables the OSS instance when true and disables it when false.
     */
    void enableDisableOSS(String ossUuid, boolean flag);

    String saveServiceType(Service targetService);

    List<ServiceInstance> getOSSTypeServiceInstances();

    JAXBContext getJc();

    void loadConnectorsToSystem();

    /**
     * The isUpdate flag selects between adding and updating the controls; a repeated value for a
     * config that must be unique raises DuplicateValueForUniqueServiceConfigException.
     */
    boolean addUpdateAccountControlsForInstance(AccountType accountType, ServiceInstance instance, boolean isUpdate, Map<String,String> params)
            throws DuplicateValueForUniqueServiceConfigException;
}
