package com.galvedex.service.impl;

import com.pelvaro.cpbm.platform.admin.service.ConnectorConfigurationManager;
import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.pelvaro.cpbm.platform.spi.CloudConnector;
import com.galvedex.model.APIHandle;
import com.galvedex.model.ServiceInstance;
import com.galvedex.persistence.APIHandleDAO;
import com.galvedex.service.APIRegistryService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("apiRegistryService")
public class APIRegistryServiceImpl extends AbstractService implements APIRegistryService {
    
    @Autowired
    private APIHandleDAO apiHandleDAO;
    
    @Autowired
    private ConnectorManagementService connectorManagementService;
    
    @Autowired
    protected ConnectorConfigurationManager connectorConfigurationManager;

    /**
     * When add is true, a new handle row is saved for every name the connector reports. Otherwise
     * the existing row for each name is updated and flushed one at a time, and a name with no
     * row is saved as a new one. A connector that
     * returns null handles changes nothing.
     */
    @Override
    @Transactional
    public void register(String serviceInstanceUUID, boolean add) {
        // The instance must resolve to a CloudConnector, or this cast throws ClassCastException.
        CloudConnector connector = (CloudConnector) connectorManagementService.getServiceInstance(serviceInstanceUUID);
        ServiceInstance serviceInstance = connectorConfigurationManager.getInstance(serviceInstanceUUID);
        Map<String, String> apiHandles = connector.getAPIHandles();
        if (apiHandles != null) {
	        for(String name: apiHandles.keySet()) {
	            String handle = apiHandles.get(name);
	            if (add) {
	                APIHandle apiHandle = new APIHandle(serviceInstance, handle, name);
	                apiHandleDAO.save(apiHandle);
	            } else {
	                // A row for this name and instance is normally saved by an earlier call with
	                // add set to true; a name with no row yet is saved as a new one.
	                APIHandle apiHandle = getAPIHandleByName(name, serviceInstance);
	                if (apiHandle == null) {
	                    apiHandleDAO.save(new APIHandle(serviceInstance, handle, name));
	                    continue;
	                }
	                apiHandle.setHandle(handle);
	                apiHandleDAO.merge(apiHandle);
	                apiHandleDAO.flush();
	            }
	        }
        } 
    }
    
    @Transactional
    public APIHandle getAPIHandleByHandle(String handle) {
        return apiHandleDAO.findByHandle(handle);
    }
        
    @Transactional
    public APIHandle getAPIHandleByName(String name, String serviceInstanceUUID) {
        ServiceInstance serviceInstance =  connectorConfigurationManager.getInstance(serviceInstanceUUID);
        return apiHandleDAO.findByName(name, serviceInstance);
    }
    
    @Transactional
    public APIHandle getAPIHandleByName(String name, ServiceInstance serviceInstance) {
        return apiHandleDAO.findByName(name, serviceInstance);
    } 
}
