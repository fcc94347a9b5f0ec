package com.galvedex.persistence;

import com.galvedex.model.Tenant;
import com.galvedex.model.UserHandle;

/**
 * Tenants, looked up by uuid, account id, cloud handle, billing id or domain.
 */
public interface TenantDAO extends GenericDAO<Tenant> {

	/**
	 * The parameter is the tenant's uuid.
	 */
	public Tenant findByParam(String param);

	public Tenant findByAccountId(String accountId);

	public Tenant findByCloudAccount(UserHandle userHandle);
	
	public Tenant findByBillingId(String billingId);

    /**
     * A method to check whether a domain exist in the system
     * 
     * @param domain
     * @return Tenant Details
     */
    public Tenant findByDomain(String domain);

    /**
     * A method to find the tenant with the given id in the system
     * 
     * @param tenantId
     * @return Tenant Details
     */
    public Tenant findByTenantId(String tenantId);
}
