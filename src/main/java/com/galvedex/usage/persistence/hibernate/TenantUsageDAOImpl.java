/*
 * Reads tenant-level usage records by handing condition maps to the inherited findByCriteria. Each
 * lookup has a short overload that supplies productId ascending order and a variant that takes the
 * caller's SearchParams. The month-to-date lookup matches records against a billing period date,
 * and the unrated lookup matches a rated flag of 0.
 */
package com.galvedex.usage.persistence.hibernate;

import com.galvedex.model.Tenant;
import com.galvedex.persistence.hibernate.GenericHibernateReportsDAO;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.portal.config.SearchParams.Order;
import com.galvedex.usage.model.TenantUsage;
import com.galvedex.usage.persistence.TenantUsageDAO;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("tenantUsageDAO")
public class TenantUsageDAOImpl extends GenericHibernateReportsDAO<TenantUsage>
		implements TenantUsageDAO {

	/**
	 * Default overload: orders results by productId ascending and delegates to the SearchParams
	 * variant.
	 */
	@Override
	public List<TenantUsage> findAllMonthToDateBillingUsageByTenant(
			Tenant tenant, Calendar billingPeriodDate) {

		SearchParams params = new SearchParams("productId",
				Order.ASC, 0);
		return findAllMonthToDateBillingUsageByTenant(tenant, billingPeriodDate, params);
	}

	@Override
	public List<TenantUsage> findAllMonthToDateBillingUsageByTenant(
			Tenant tenant, Calendar billingPeriodDate, SearchParams params) {
		Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("tenantId", tenant.getId());
		// Both bounds use the same instant from billingPeriodDate, passed as a full Date, so the
		// time of day travels with it, unlike the day-only strings in the daily DAOs.
		conditions.put("billingPeriodStartDate_le", billingPeriodDate.getTime());
		conditions.put("billingPeriodEndDate_ge", billingPeriodDate.getTime());

		return findByCriteria(params, conditions);
	}

	@Override
	public List<TenantUsage> findUnratedUsageForTenant(Tenant tenant) {

		SearchParams params = new SearchParams("productId",
				Order.ASC, 0);

		return findUnratedUsageForTenant(tenant, params);
	}

	/**
	 * The rated value 0 selects records that have not been rated yet.
	 */
	@Override
	public List<TenantUsage> findUnratedUsageForTenant(Tenant tenant,
			SearchParams params) {
		Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("tenantId", tenant.getId());
		conditions.put("rated", 0);

		return findByCriteria(params, conditions);
	}

	/**
	 * Default overload with productId ascending order; the SearchParams variant filters only on
	 * the tenant id.
	 */
	@Override
	public List<TenantUsage> findAllUsageByTenant(Tenant tenant) {
		SearchParams params = new SearchParams("productId",
				Order.ASC, 0);
		return findAllUsageByTenant(tenant, params);	}

	@Override
	public List<TenantUsage> findAllUsageByTenant(Tenant tenant,
			SearchParams params) {
		Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("tenantId", tenant.getId());

		return findByCriteria(params, conditions);
	}
}
