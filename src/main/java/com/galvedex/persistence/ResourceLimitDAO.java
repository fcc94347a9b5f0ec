package com.galvedex.persistence;

import com.galvedex.model.ResourceLimit;
import com.galvedex.model.Tenant;

import java.util.List;

/**
 * Resource limits per tenant; the type lookup returns one limit.
 */
public interface ResourceLimitDAO extends GenericDAO<ResourceLimit> {
    
    /**
     * Method to locate the list of resource limit associated with a tenant
     * 
     * @param tenant
     * @return a list of resource limits
     */
    public List<ResourceLimit> findByTenant(Tenant tenant);
    
    /**
     * To find a resource limit for the tenant and type
     * @param tenant
     * @param type
     * @return
     */
    public ResourceLimit findByTenantAndType(Tenant tenant, String type);

}
