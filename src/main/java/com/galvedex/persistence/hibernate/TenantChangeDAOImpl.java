package com.galvedex.persistence.hibernate;

import com.galvedex.model.AccountType;
import com.galvedex.model.Tenant;
import com.galvedex.model.TenantChange;
import com.galvedex.persistence.TenantChangeDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Implementation of TenantChange DAO
 */
@Repository("tenantChangeDAO")
public class TenantChangeDAOImpl extends GenericHibernateDAO<TenantChange> implements TenantChangeDAO {

    /**
     * Shared default paging for this DAO: ordered by createdAt ascending, starting at 0 with 100
     * rows, so callers using it see at most that many rows.
     */
    private SearchParams params = new SearchParams("createdAt", SearchParams.Order.ASC, 0, 100);

    @Override
    public List<TenantChange> findAllByTenant(Tenant tenant) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("tenant", tenant);
        // A null SearchParams is passed here, so this query does not use the 100-row default.
        return findByCriteria(null, conditions);
    }

    /**
     * Returns changes created within the calendar month that contains billingPeriod, from its
     * first to its last day.
     */
    @Override
    public List<TenantChange> findAllByBillingPeriod(Calendar billingPeriod) {
        Map<String, Object> conditions = getConditionsTemplate();
        // Fresh Calendar instances keep the caller's billingPeriod unchanged.
        Calendar startDate = Calendar.getInstance();
        startDate.setTime(billingPeriod.getTime()); // start with the billing period date
        // set the day to first of the month and set the time to 0 hours
        startDate
                .set(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.getActualMinimum(Calendar.DAY_OF_MONTH),
                        startDate.getActualMinimum(Calendar.HOUR_OF_DAY), startDate.getActualMinimum(Calendar.MINUTE),
                        startDate.getActualMinimum(Calendar.SECOND));

        // For February in a leap year, getActualMaximum gives day 29 and the time 23:59:59;
        // milliseconds are kept from the input time.
        Calendar endDate = Calendar.getInstance();
        endDate.setTime(billingPeriod.getTime()); // start with the billing period date
        // set the day to last of the month and set the time to 23 hours
        endDate.set(endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.getActualMaximum(Calendar.DAY_OF_MONTH),
                endDate.getActualMaximum(Calendar.HOUR_OF_DAY), endDate.getActualMaximum(Calendar.MINUTE),
                endDate.getActualMaximum(Calendar.SECOND));
        Date[] between = new Date[] { startDate.getTime(), endDate.getTime() };
        conditions.put("createdAt_between", between);

        return findByCriteria(params, conditions);
    }

    /**
     * Same month window as findAllByBillingPeriod, restricted to one tenant.
     */
    @Override
    public List<TenantChange> findAllByTenantBillingPeriod(Tenant tenant, Calendar billingPeriod) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("tenant", tenant);
        Calendar startDate = Calendar.getInstance();
        startDate.setTime(billingPeriod.getTime()); // start with the billing period date
        // set the day to first of the month and set the time to 0 hours
        startDate
                .set(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.getActualMinimum(Calendar.DAY_OF_MONTH),
                        startDate.getActualMinimum(Calendar.HOUR_OF_DAY), startDate.getActualMinimum(Calendar.MINUTE),
                        startDate.getActualMinimum(Calendar.SECOND));

        Calendar endDate = Calendar.getInstance();
        endDate.setTime(billingPeriod.getTime()); // start with the billing period date
        // set the day to last of the month and set the time to 23 hours
        endDate.set(endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.getActualMaximum(Calendar.DAY_OF_MONTH),
                endDate.getActualMaximum(Calendar.HOUR_OF_DAY), endDate.getActualMaximum(Calendar.MINUTE),
                endDate.getActualMaximum(Calendar.SECOND));
        Date[] between = new Date[] { startDate.getTime(), endDate.getTime() };
        conditions.put("createdAt_between", between);

        return findByCriteria(params, conditions);
    }

    /**
     * Both states must match exactly; null states are passed through as given.
     */
    @Override
    public List<TenantChange> findAllByTenantStateChange(Tenant tenant, Tenant.State oldState, Tenant.State newState) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("tenant", tenant);
        conditions.put("oldState", oldState);
        conditions.put("newState", newState);
        return findByCriteria(params, conditions);
    }

    /**
     * Get the account type change away from the given account type for this tenant
     */
    @Override
    public TenantChange findByTenantAccountTypeChange(Tenant tenant, AccountType oldAccountType) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("tenant", tenant);
        conditions.put("oldAccountType", oldAccountType);
        conditions.put("newAccountType_ne", oldAccountType);
        return findDistinctByCriteria(conditions);
    }

    /**
     * Get a list of all account type changes away from the given account type in the given billing period
     */
    @Override
    public List<TenantChange> findByTenantAccountTypeChange(Calendar billingPeriod, AccountType oldAccountType) {

        // Falls back to the shared 100-row default paging.
        return findByTenantAccountTypeChange(billingPeriod, oldAccountType, this.params);
    }

    /**
     * Get a list of all account type changes away from the given account type in the given billing period when
     * searchParams are passed as argument
     */
    @Override
    public List<TenantChange> findByTenantAccountTypeChange(Calendar billingPeriod, AccountType oldAccountType, SearchParams params) {

        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("oldAccountType", oldAccountType);
        conditions.put("newAccountType_ne", oldAccountType);

        Calendar startDate = Calendar.getInstance();
        startDate.setTime(billingPeriod.getTime()); // start with the billing period date
        // set the day to first of the month and set the time to 0 hours
        startDate
                .set(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.getActualMinimum(Calendar.DAY_OF_MONTH),
                        startDate.getActualMinimum(Calendar.HOUR_OF_DAY), startDate.getActualMinimum(Calendar.MINUTE),
                        startDate.getActualMinimum(Calendar.SECOND));

        Calendar endDate = Calendar.getInstance();
        endDate.setTime(billingPeriod.getTime()); // start with the billing period date
        // set the day to last of the month and set the time to 23 hours
        endDate.set(endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.getActualMaximum(Calendar.DAY_OF_MONTH),
                endDate.getActualMaximum(Calendar.HOUR_OF_DAY), endDate.getActualMaximum(Calendar.MINUTE),
                endDate.getActualMaximum(Calendar.SECOND));
        Date[] between = new Date[] { startDate.getTime(), endDate.getTime() };
        conditions.put("createdAt_between", between);

        return findByCriteria(params, conditions);
    }

    @Override
    public List<TenantChange> findAllByStateChangeDesc(Tenant tenant) {
        return findAllByStateChangeDesc(tenant, null);
    }

    /**
     * Only rows where the state really changed are returned, newest first; a null params value is
     * passed on as is.
     */
    @Override
    public List<TenantChange> findAllByStateChangeDesc(Tenant tenant, SearchParams params) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("tenant", tenant);

        StringBuffer query = new StringBuffer();
        query.append("FROM TenantChange tenantChange WHERE ");
        query.append(" tenantChange.tenant = :tenant");
        query.append(" AND tenantChange.oldState != tenantChange.newState ");
        query.append("ORDER BY tenantChange.createdAt DESC");
        return findByQuery(query.toString(), parameters, params);
    }

    /**
     * Only rows where the account type really changed are returned, newest first.
     */
    @Override
    public List<TenantChange> findAllByAccountTypeChangeDesc(Tenant tenant) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("tenant", tenant);

        StringBuffer query = new StringBuffer();
        query.append("FROM TenantChange tenantChange WHERE ");
        query.append(" tenantChange.tenant = :tenant");
        query.append(" AND tenantChange.oldAccountType != tenantChange.newAccountType ");
        query.append("ORDER BY tenantChange.createdAt DESC");
        return findByQuery(query.toString(), parameters, null);
    }

}
