package com.galvedex.usage.persistence;

import com.galvedex.model.Product;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.persistence.GenericDAO;
import com.galvedex.usage.model.UsageFetchLevel;
import com.galvedex.usage.model.UserDailyUsage;

import java.util.Date;
import java.util.List;

/**
 * Data access for UserDailyUsage rows, keyed by tenant, user, product and resource.
 */
public interface UserDailyUsageDAO extends GenericDAO<UserDailyUsage> {

    List<UserDailyUsage> getUnratedUsage(Tenant tenant);

    /**
     * Returns a single row, the latest usage for that tenant, user, product and resource.
     */
    UserDailyUsage findLatestUsage(Long tenantId,Long userId,Long productId,Long resourceId);

    List<UserDailyUsage> getUpdatableUserDailyUsage(User user);

    /**
     * Returns raw Object[] rows grouped by product, so callers must know the column order of the
     * query.
     */
    List<Object[]> getAggregatedProductUsage(Tenant tenant, User user, Date date,
            UsageFetchLevel fetchLevel, String invoiceLabel, boolean rated, List<Product> invoiceCategoryProducts);

}
