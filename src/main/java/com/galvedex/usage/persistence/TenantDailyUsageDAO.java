/*
 * Data access contract for per-tenant daily usage rows, on top of the generic DAO operations. It
 * lists unrated rows, finds the row for the same billing period on a given day, and lists rows for
 * one day or for a billing cycle range.
 */
package com.galvedex.usage.persistence;

import com.galvedex.model.Tenant;
import com.galvedex.persistence.GenericDAO;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.usage.model.TenantDailyUsage;

import java.util.Calendar;
import java.util.List;

public interface TenantDailyUsageDAO extends GenericDAO<TenantDailyUsage> {
    List<TenantDailyUsage> getUnratedTenantDailyUsage(Tenant tenant);

    /**
     * Looks up the daily usage row matching the given one, of the same billing period, on
     * usageDate.
     */
    TenantDailyUsage getTenantDailyUsageOfSameBillingPeriod(TenantDailyUsage tenantDailyUsage, Calendar usageDate);

    List<TenantDailyUsage> findAllDailyUsage(Tenant tenant, Calendar day);
    
    /**
     * The same listing as the overload above, with SearchParams applied to the query.
     */
    List<TenantDailyUsage> findAllDailyUsage(Tenant tenant, Calendar day, SearchParams searchParams);

    /**
     * Both cycle dates bound the range, and searchParams is applied as in the single-day overload.
     */
    List<TenantDailyUsage> findAllDailyUsageInRange(Tenant tenant, Calendar billingCycleStartDate,
                                                    Calendar billingCycleEndDate, SearchParams searchParams);
}
