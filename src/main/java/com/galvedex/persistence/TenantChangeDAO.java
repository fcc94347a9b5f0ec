package com.galvedex.persistence;

import com.galvedex.model.AccountType;
import com.galvedex.model.Tenant;
import com.galvedex.model.TenantChange;
import com.galvedex.portal.config.SearchParams;

import java.util.Calendar;
import java.util.List;

/**
 * Tenant change history by tenant, billing period, state or account type; the Desc finders put the
 * latest change first, and the paged overloads take SearchParams.
 */
public interface TenantChangeDAO extends GenericDAO<TenantChange> {

	/**
	 * Finds all changes for the given <tt>Tenant</tt>.
	 * 
	 * @param tenant
	 * @return
	 */
	public List<TenantChange> findAllByTenant(Tenant tenant);
	
	/**
	 * Finds all changes for the given <tt>billingPeriod</tt>.
	 * 
	 * @param billingPeriod
	 * @return
	 */
	public List<TenantChange> findAllByBillingPeriod(Calendar billingPeriod);
	
	/**
	 * Finds all changes for the given <tt>Tenant</tt> and <tt>billingPeriod</tt>.
	 * 
	 * @param tenant
	 * @param billingPeriod
	 * @return
	 */
	public List<TenantChange> findAllByTenantBillingPeriod(Tenant tenant,
			Calendar billingPeriod);
	
	/**
	 * Finds all changes of type <tt>State</tt> for the given <tt>Tenant</tt>.
	 * 
	 * @param tenant
	 * @param oldState
	 * @param newState
	 * @return List<TenantChange>
	 */
	public List<TenantChange> findAllByTenantStateChange(Tenant tenant, Tenant.State oldState, Tenant.State newState);
	
	/**
	 * Finds the latest <tt>TenantChange</tt> of type <tt>AccountType</tt> for the given <tt>Tenant</tt>.
	 * 
	 * @param tenant
	 * @param oldAccountType
	 * @return null if one does not exist
	 */
	public TenantChange findByTenantAccountTypeChange(Tenant tenant, AccountType oldAccountType);
	
	/**
	 * Finds the <tt>TenantChange</tt>s of type <tt>AccountType</tt> for the given date
	 * 
	 * @param nextBillingPeriod
	 * @param oldAccountType
	 * @return List<TenantChange>
	 */
	public List<TenantChange> findByTenantAccountTypeChange(Calendar nextBillingPeriod, AccountType oldAccountType);
	
	/**
	 * Finds all the <tt>TenantChange</tt> of type <tt>AccountType</tt> for the given date, with limited number of records
	 * 
	 * @param nextBillingPeriod
	 * @param oldAccountType
	 * @param searchParams
	 * @return List<TenantChange>
	 */
	public List<TenantChange> findByTenantAccountTypeChange(Calendar nextBillingPeriod, AccountType oldAccountType, SearchParams searchParams);
	
	/**
	 * Finds all changes of type <tt>ChangeType.STATE</tt> for the given tenant in a descending order (latest change first.)
	 * 
	 * @param tenant
	 * @return List<TenantChange>
	 */
	public List<TenantChange> findAllByStateChangeDesc(Tenant tenant);
	
	/**
	 * Finds limited number of changes of type <tt>ChangeType.STATE</tt> for the given tenant in a descending order (latest change first.)
	 * 
	 * @param tenant
	 * @param searchParams
	 * @return List<TenantChange>
	 */
	public List<TenantChange> findAllByStateChangeDesc(Tenant tenant, SearchParams searchParams);

    /**
     * Finds all changes of type <tt>ChangeType.ACCOUNTTYPE</tt> for the given tenant in a descending order (latest change first.)
     * 
     * @param tenant
     * @return List<TenantChange>
     */
    public List<TenantChange> findAllByAccountTypeChangeDesc(Tenant tenant);
}
