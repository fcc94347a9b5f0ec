/*
 * Data access contract for per-user usage records, on top of the generic DAO operations. It lists
 * billing-period usage and unrated usage for one user, and each query has an overload that also
 * takes SearchParams.
 */
package com.galvedex.usage.persistence;

import com.galvedex.model.User;
import com.galvedex.persistence.GenericDAO;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.usage.model.UserUsage;

import java.util.Calendar;
import java.util.List;

public interface UserUsageDAO extends GenericDAO<UserUsage> {

    /**
     * Usage for the user in the billing period that contains billingPeriodDate.
     */
    List<UserUsage> findAllMonthToDateBillingUsageByUser(User user, Calendar billingPeriodDate);

    List<UserUsage> findAllMonthToDateBillingUsageByUser(User user, Calendar billingPeriodDate, SearchParams searchParams);

    List<UserUsage> findAllUnratedUsageForUser(User user);

    List<UserUsage> findAllUnratedUsageForUser(User user, SearchParams searchParams);

}
