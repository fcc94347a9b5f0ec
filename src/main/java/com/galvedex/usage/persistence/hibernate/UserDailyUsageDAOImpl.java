/*
 * Queries per-user daily usage rows in two ways: criteria lookups through findByCriteria, and
 * native SQL assembled in a StringBuffer and run by findBySQLQuery with named parameters. The
 * native reports return raw Object[] rows, so callers read the columns by their position in the
 * SELECT. One report takes the latest rated row per subscription, product and user, joined to
 * subscription, product and currency data. The other sums daily usage per channel and product over
 * optional dates. Each optional filter is appended only when its argument is given, and its named
 * parameter is put into the map in the same step, so the SQL text and the map stay aligned.
 */
package com.galvedex.usage.persistence.hibernate;

import com.galvedex.model.Channel;
import com.galvedex.model.Product;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.persistence.hibernate.GenericHibernateDAO;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.portal.config.SearchParams.Order;
import com.galvedex.usage.model.UsageFetchLevel;
import com.galvedex.usage.model.UserDailyUsage;
import com.galvedex.usage.persistence.UserDailyUsageDAO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Repository;

@Repository("UserDailyUsageDAO")
public class UserDailyUsageDAOImpl extends GenericHibernateDAO<UserDailyUsage>
		implements UserDailyUsageDAO {

	/**
	 * Returns the tenant's rows with rated equal to 0, ordered by productId ascending.
	 */
	@Override
	public List<UserDailyUsage> getUnratedUsage(Tenant tenant) {

		SearchParams params = new SearchParams("productId",
				Order.ASC, 0);
		Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("tenantId", tenant.getId());
		conditions.put("rated", 0);

		return findByCriteria(params, conditions);
	}

	/**
	 * SearchParams is given descending order on usageDate and on id, with at most one result, so
	 * the first row returned is the newest for this product, user, subscription and billing period
	 * sequence, or null if none exist.
	 */
	@Override
	public UserDailyUsage findLatestUsage(Long productId,
			Long userId, Long subscriptionId,
			Long BillingPeriodSequence) {
		Map<String, Object> conditions = getConditionsTemplate();
		SearchParams params = new SearchParams();
		params.setOrderBy("usageDate",SearchParams.Order.DESC);
      params.setOrderBy("id",SearchParams.Order.DESC);
      params.setMaxResults(1);
		conditions.put("productId",productId);
		// A null subscriptionId is not matched by equality. Instead, the subscriptionId_isnull key
		// with a null value is added, so usage without a subscription is looked up apart from
		// subscribed usage.
		if (subscriptionId!=null){
			conditions.put("subscriptionId", subscriptionId);
		} else {
			conditions.put("subscriptionId_isnull", null);
		}
		conditions.put("userId", userId);
		conditions.put("billingPeriodSequence", BillingPeriodSequence);
		List<UserDailyUsage> result = findByCriteria(params, conditions);
	      if (result != null && result.size() >0) {
	         return result.get(0);
	      } else {
	         return null;
	      }
	}

	/**
	 * Selects the user's rows flagged rated = 1 and updatedInAccountStatement = 0, ordered by
	 * productId ascending.
	 */
	@Override
	public List<UserDailyUsage> getUpdatableUserDailyUsage(User user) {

		SearchParams params = new SearchParams(
				"productId", Order.ASC, 0);
		Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("userId", user.getId());
		conditions.put("rated", 1);
		conditions.put("updatedInAccountStatement", 0);

		return findByCriteria(params, conditions);
	}

    /**
     * For each subscription, product and user group, picks the rated row with the highest id and
     * returns that row's billing period usage, spend, free usage and unit, along with the currency
     * conversion factor and code, the subscription uuid and the product code.
     */
    @Override
    public List<Object[]> getAggregatedProductUsage(
            Tenant tenant,
            User user,
            Date date,
            UsageFetchLevel usageFetchLevel,
            String orderBy,
            boolean ascendingOrder,
            List<Product> products) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        StringBuffer query = new StringBuffer();

        query.append("SELECT udu.subscription_id , udu.product_id , udu.billing_period_usage, " +
                "udu.billing_period_spend, udu.free_usage, udu.usage_unit, " +
                "udu.user_id , udu.tenant_id, cv.conversion_factor, s.uuid, p.code, cv.currency_code");
        // All filters sit inside the MAX(id) subquery, so they decide which row counts as latest
        // per group; joining back on temp.max_id then yields that whole row.
        query.append(" FROM user_daily_usage udu INNER JOIN " +
                "(SELECT MAX(udu.id) max_id FROM user_daily_usage udu WHERE rated = '1' ");
        // Keeps rows whose billing period contains the date. Both sides are compared by DATE(),
        // and the date is bound as a yyyy-MM-dd string.
        if (date!=null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            query = query.append(" AND DATE(:date) >= DATE(udu.billing_period_start_date)");
            query = query.append(" AND DATE(:date) <= DATE(udu.billing_period_end_date)");
            parameters.put("date", sdf.format(date));
        }

        //filter with given products
        if(products != null && !products.isEmpty()) {
            // Each product gets its own indexed parameter; three products give (udu.product_id =
            // :product_id0) OR (… :product_id1) OR (… :product_id2), and the last-index check
            // keeps a trailing OR out. A null or empty list adds no clause, so all products count.
            query.append(" AND (");
            int numberOfProducts = products.size();
            for(int i=0; i<numberOfProducts ; i++) {
                query.append("(udu.product_id = :product_id"+i+")");
                parameters.put("product_id"+i, products.get(i).getId());
                if (i != numberOfProducts - 1) {
                    query.append(" OR ");
                }
            }
            query.append(")");
        }

        // filter with tenantId
        if (tenant!=null) {
            query = query.append(" AND udu.tenant_id = :tenant_id");
            parameters.put("tenant_id", tenant.getId());
        }

        // filter with userId
        if (user!=null){
            query = query.append(" AND udu.user_id = :user_id");
            parameters.put("user_id", user.getId());
        }
        query.append(" GROUP BY udu.subscription_id, udu.product_id, udu.user_id ) temp ON udu.id = temp.max_id ");
        // The LEFT JOIN keeps rows that have no subscription, with s.uuid null. The inner joins to
        // tenants, currency_value and products drop any row that lacks a match there.
        query.append(" LEFT JOIN subscriptions s ON udu.subscription_id = s.id JOIN tenants t ON udu.tenant_id = t.id JOIN currency_value cv ON t.currency = cv.id JOIN products p ON udu.product_id = p.id ");  

        // order by fields; only a plain column name is accepted since it is placed into the SQL text
        if (StringUtils.isNotBlank(orderBy) && orderBy.matches("\\w+")) {
            // A value such as "product_id desc" fails the pattern because of its space, so
            // ordering falls back to udu.product_id and ascendingOrder is ignored.
            query = query.append(" ORDER BY udu." + orderBy);
            if (ascendingOrder) {
                query = query.append(" " + Order.ASC);
            } else{
                query = query.append(" " + Order.DESC);
            }
        } else {
            query.append(" ORDER BY udu.product_id ");
        }
        return findBySQLQuery(query.toString(), parameters, null);
    }

    /**
     * Wraps the single channel in a list and reuses the multi-channel query.
     */
    @Override
    public List<Object[]> getAggregatedUsage(Channel channel, Date startDate, Date endDate) {
        List<Channel> channels = new ArrayList<Channel>();
        channels.add(channel);
        return getAggregatedUsage(channels, startDate, endDate);
    }

    @Override
    public List<Object[]> getAggregatedUsage(List<Channel> channels, Date startDate, Date endDate) {
        // A null channels list throws NullPointerException in this loop before any SQL is built.
        List<Long> channelIds = new ArrayList<Long>();
        for (Channel channel : channels) {
            channelIds.add(channel.getId());
        }
        Map<String, Object> parameters = new HashMap<String, Object>();
        StringBuffer query = new StringBuffer();
        // One row per channel and product: the daily usage of the channel's tenants summed over
        // the days of the period.
        query.append("SELECT t.source_channel_id, udu.product_id, SUM(udu.daily_usage)");
        query.append(" FROM user_daily_usage udu JOIN tenants t ON udu.tenant_id = t.id");
        query.append(" WHERE t.source_channel_id IN (:channel_ids)");
        parameters.put("channel_ids", channelIds);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Each bound is optional and inclusive by day. With both dates null, all days are summed.
        if (startDate != null) {
            query.append(" AND DATE(udu.usage_date) >= DATE(:start_date)");
            parameters.put("start_date", sdf.format(startDate));
        }
        if (endDate != null) {
            query.append(" AND DATE(udu.usage_date) <= DATE(:end_date)");
            parameters.put("end_date", sdf.format(endDate));
        }
        query.append(" GROUP BY t.source_channel_id, udu.product_id ORDER BY t.source_channel_id, udu.product_id");
        return findBySQLQuery(query.toString(), parameters, null);
    }
}
