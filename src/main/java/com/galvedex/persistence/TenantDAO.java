package com.galvedex.persistence;

import com.galvedex.model.Tenant;
import com.galvedex.model.UserHandle;

/**
 * Tenants, looked up by account number, account id, cloud handle, billing id or domain.
 */
public interface TenantDAO extends GenericDAO<Tenant> {

	/**
	 * The parameter is the account number.
	 */
	public Tenant findByParam(String accountNumber);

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
     * A method to check whether a tenant name exist in the system
     * 
     * @param tenantName
     * @return Tenant Details
     */
    public Tenant findByTenantId(String tenantName);
}
