/*
 * Reads per-user usage records by passing condition maps to the inherited findByCriteria. The
 * month-to-date lookup matches records against a billing period date, and the unrated lookup keeps
 * records whose rated flag is 0. Each lookup has a short overload that fixes productId ascending
 * order with 100 as the third SearchParams argument, and a variant that takes the caller's
 * SearchParams.
 */
package com.galvedex.usage.persistence.hibernate;

import com.galvedex.model.User;
import com.galvedex.persistence.hibernate.GenericHibernateReportsDAO;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.portal.config.SearchParams.Order;
import com.galvedex.usage.model.UserUsage;
import com.galvedex.usage.persistence.UserUsageDAO;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("UserUsageDAO")
public class UserUsageDAOImpl extends GenericHibernateReportsDAO
		<UserUsage> implements UserUsageDAO {

	@Override
	public List<UserUsage> findAllMonthToDateBillingUsageByUser(
			User user, Calendar billingPeriodDate) {

		SearchParams params = new SearchParams("productId",
				Order.ASC, 100);
		return findAllMonthToDateBillingUsageByUser(user, billingPeriodDate, params);
	}

	@Override
	public List<UserUsage> findAllMonthToDateBillingUsageByUser(
			User user, Calendar billingPeriodDate, SearchParams params) {
		Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("userId", user.getId());
		// The same instant, time of day included, is used for both the start bound and the end
		// bound.
		conditions.put("billingPeriodStartDate_le", billingPeriodDate.getTime());
		conditions.put("billingPeriodEndDate_ge", billingPeriodDate.getTime());

		return findByCriteria(params, conditions);
	}

	/**
	 * Default overload: productId ascending with 100 as the third SearchParams argument; it
	 * delegates to the variant below.
	 */
	@Override
	public List<UserUsage> findAllUnratedUsageForUser(User user) {

		SearchParams params = new SearchParams("productId",
				Order.ASC, 100);

		return findAllUnratedUsageForUser(user, params);
	}

	@Override
	public List<UserUsage> findAllUnratedUsageForUser(User user,
			SearchParams params) {
		Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("userId", user.getId());
		// The rated value 0 selects the user's records that have not been rated yet.
		conditions.put("rated", 0);
		return findByCriteria(params, conditions);
	} 
}
