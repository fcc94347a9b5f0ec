/*
 * Builds connectors of type T from a ServiceInstanceConfiguration through initialize, and reports
 * which ConnectorType kind it produces.
 */
package com.pelvaro.cpbm.platform.spi;

import com.pelvaro.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;

public interface CloudConnectorFactory <T extends BaseConnector> {
    
    /**
     * Nine connector kinds; as a member of an interface, this enum is public and static.
     */
    static enum ConnectorType{
        CLOUD, 
        CREDITCARD_FRAUD_CONTROL, 
        DEVICE_FRAUD_CONTROL, 
        IP_TO_COUNTRY, 
        PAYMENT_GATEWAY, 
        PHONE_VERIFICATION, 
        TAXATION,
        TICKET,
        OSS
    }
    
    public T initialize(ServiceInstanceConfiguration configuration);

    
    public ConnectorType getConnectorType();
}
