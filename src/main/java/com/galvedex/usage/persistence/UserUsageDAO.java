package com.galvedex.usage.persistence;

import com.galvedex.model.User;
import com.galvedex.persistence.GenericDAO;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.usage.model.UserUsage;

import java.util.Calendar;
import java.util.List;

/**
 * Data access for UserUsage rows; each query also has a form that takes SearchParams.
 */
public interface UserUsageDAO extends GenericDAO<UserUsage> {

    /**
     * Usage for the user counted from the start of the current billing cycle.
     */
    List<UserUsage> findAllMonthToDateBillingUsageByUser(User user, Calendar billingCycleStartDate);

    List<UserUsage> findAllMonthToDateBillingUsageByUser(User user, Calendar billingCycleStartDate, SearchParams searchParams);

    List<UserUsage> findAllUnratedUsageForUser(User user);

    List<UserUsage> findAllUnratedUsageForUser(User user, SearchParams searchParams);

}
