/*
 * Mutable holder for one service instance's settings: a service UUID, an instance ID and UUID, and
 * a map of ServiceInstanceProperty values keyed by string. Connectors receive it and hand it back
 * through the configuration setter and getter on BaseConnector.
 */
package com.pelvaro.cpbm.platform.admin.service.utils;

import java.util.Map;

public class ServiceInstanceConfiguration {
    
    String serviceUUID;
    Long instanceID;
    String instanceUUID;
    Map<String, ServiceInstanceProperty> InstanceProperties;
    public String getServiceUUID() {
        return serviceUUID;
    }
    public void setServiceUUID(String serviceUUID) {
        this.serviceUUID = serviceUUID;
    }
    public Long getInstanceID() {
        return instanceID;
    }
    public void setInstanceID(Long instanceID) {
        this.instanceID = instanceID;
    }
    public String getInstanceUUID() {
        return instanceUUID;
    }
    public void setInstanceUUID(String instanceUUID) {
        this.instanceUUID = instanceUUID;
    }
    /**
     * The getter returns this same map reference, so changes a caller makes to it show up here.
     */
    public Map<String, ServiceInstanceProperty> getInstanceProperties() {
        return InstanceProperties;
    }
    public void setInstanceProperties(Map<String, ServiceInstanceProperty> instanceProperties) {
        this.InstanceProperties = instanceProperties;
    }
}
