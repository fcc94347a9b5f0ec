package com.galvedex.usage.persistence;

import com.galvedex.model.Tenant;
import com.galvedex.persistence.GenericDAO;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.usage.model.TenantDailyUsage;

import java.util.Calendar;
import java.util.List;

/**
 * Data access for TenantDailyUsage rows, adding lookups for unrated rows and rows within a billing
 * period.
 */
public interface TenantDailyUsageDAO extends GenericDAO<TenantDailyUsage> {
    List<TenantDailyUsage> getUnratedTenantDailyUsage(Tenant tenant);

    /**
     * Looks up the daily usage row matching the given one within the billing period ending at
     * bCycleEndDate.
     */
    TenantDailyUsage getTenantDailyUsageOfSameBillingPeriod(TenantDailyUsage tenantDailyUsage, Calendar bCycleEndDate);

    List<TenantDailyUsage> findAllDailyUsage(Tenant tenant, Calendar billingCycleStartDate);
    
    List<TenantDailyUsage> findAllDailyUsage(Tenant tenant, Calendar billingCycleStartDate, SearchParams searchParams);

    /**
     * Bounded form of findAllDailyUsage, limited to rows between the given start and end dates.
     */
    List<TenantDailyUsage> findAllDailyUsageInRange(Tenant tenant, Calendar billingCycleStartDate,
                                                    Calendar billingCycleEndDate, SearchParams searchParams);
}
