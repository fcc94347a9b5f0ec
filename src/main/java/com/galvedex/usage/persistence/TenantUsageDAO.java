/*
 * Data access contract for tenant usage records, on top of the generic DAO operations. It lists
 * billing-period usage, all usage, or unrated usage for a tenant, and each query also has an
 * overload that takes SearchParams.
 */
package com.galvedex.usage.persistence;

import com.galvedex.model.Tenant;
import com.galvedex.persistence.GenericDAO;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.usage.model.TenantUsage;

import java.util.Calendar;
import java.util.List;

public interface TenantUsageDAO extends GenericDAO<TenantUsage> {

    /**
     * Usage for the tenant in the billing period that contains billingPeriodDate.
     */
    List<TenantUsage> findAllMonthToDateBillingUsageByTenant(Tenant tenant, Calendar billingPeriodDate);
    
    List<TenantUsage> findAllMonthToDateBillingUsageByTenant(Tenant tenant, Calendar billingPeriodDate, SearchParams searchParams);

    List<TenantUsage> findAllUsageByTenant(Tenant tenant);
    
    List<TenantUsage> findAllUsageByTenant(Tenant tenant, SearchParams searchParams);

    /**
     * Unrated records are the ones still waiting to be priced by the rating step.
     */
    List<TenantUsage> findUnratedUsageForTenant(Tenant tenant);
    
    List<TenantUsage> findUnratedUsageForTenant(Tenant tenant, SearchParams searchParams);
}
