package com.galvedex.internal.service;

import com.galvedex.model.Tenant;
import com.galvedex.model.User;

import java.util.Map;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Enables connectors and assigns controls classes for a user or a tenant. The user variants need
 * an account role and write permission on the user's tenant, while the tenant variants accept
 * either the role or usermgmt permission.
 */
public interface ConnectorRegisterService {

    /**
     * Activate a connector service for the user who calls the method.
     * 
     * @param user - user not tenant instance
     * @param serviceInstanceUuid - The uuid of the service instance.
     * @return a boolean value, true - if successful else false.
     */
    @PreAuthorize("hasAnyRole('ROLE_ACCOUNT_MGMT', 'ROLE_ACCOUNT_ADMIN') and hasPermission(#user.tenant,'write')")
    public boolean enableService(User user, String serviceInstanceUuid);

    /**
     * 
     * @param user - user instance
     * @param serviceInstanceUuid - The uuid of the service instance.
     * @return a boolean value, true - if successfully assigned controls class else false
     */
    @PreAuthorize("hasAnyRole('ROLE_ACCOUNT_MGMT', 'ROLE_ACCOUNT_ADMIN') and hasPermission(#user.tenant,'write')")
    public boolean setControls(User user, String serviceInstanceUuid);

    /**
     * Activate a connector service for the tenant passed.
     * 
     * @param tenant - tenant instance
     * @param serviceInstanceUuid - The uuid of the service instance.
     * @param statePropertyMap - state properties for the connector.
     * @return a boolean value, true - if successful else false.
     */
    @PreAuthorize("hasAnyRole('ROLE_ACCOUNT_MGMT',) or hasPermission(#tenant,'usermgmt')")
    public boolean enableService(Tenant tenant, String serviceInstanceUuid, Map<String, String> statePropertyMap);

    /**
     * 
     * @param tenant - tenant instance
     * @param uuid - The uuid of the service instance.
     * @return a boolean value, true - if successfully assigned controls class else false
     */
    @PreAuthorize("hasAnyRole('ROLE_ACCOUNT_MGMT') or hasPermission(#tenant,'usermgmt')")
    public boolean setControls(Tenant tenant, String uuid);

}
