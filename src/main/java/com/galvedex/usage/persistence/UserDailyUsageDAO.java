package com.galvedex.usage.persistence;

import com.galvedex.model.Channel;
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
     * Returns a single row, the latest usage for that product, user, subscription and billing
     * period sequence.
     */
    UserDailyUsage findLatestUsage(Long productId,Long userId,Long subscriptionId,Long billingPeriodSequence);

    List<UserDailyUsage> getUpdatableUserDailyUsage(User user);

    /**
     * Returns raw Object[] rows grouped by product, so callers must know the column order of the
     * query.
     */
    List<Object[]> getAggregatedProductUsage(Tenant tenant, User user, Date date,
            UsageFetchLevel fetchLevel, String orderBy, boolean ascendingOrder, List<Product> invoiceCategoryProducts);

    /**
     * Returns raw Object[] rows of channel id, product id and the usage summed over the days from
     * startDate to endDate, for the tenants whose source channel is the given one.
     */
    List<Object[]> getAggregatedUsage(Channel channel, Date startDate, Date endDate);

    /**
     * The same rows as getAggregatedUsage(Channel, Date, Date), for all the given channels.
     */
    List<Object[]> getAggregatedUsage(List<Channel> channels, Date startDate, Date endDate);

}
