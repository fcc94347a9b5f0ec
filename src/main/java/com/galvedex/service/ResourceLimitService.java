package com.galvedex.service;

import com.galvedex.model.ResourceLimit;
import com.galvedex.model.Tenant;

import java.util.List;

/**
 * Service interface to Resource Limit.
 */
public interface ResourceLimitService {
    /**
     * to list Account or tenant based resource limits
     */
    List<ResourceLimit> getResourceLimits();

    /**
     * To list all the resource limts associated to a given tenant
     * 
     * @param tenant
     */
    List<ResourceLimit> locateResourceLimitsByTenant(Tenant tenant);

    /**
     * To get a resourceLimit of a given resource type and tenant
     * 
     * @param tenant
     * @param resourceType
     */
    ResourceLimit getResourceLimitByTenantAndType(Tenant tenant, String resourceType);

    /**
     * to save resource limit
     * 
     * @param resourceLimit
     */
    void save(ResourceLimit resourceLimit);

}
