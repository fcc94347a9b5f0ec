/*
 * Reads Subscription entities for tenants, users, billing runs and renewals. Most finders copy the
 * inherited conditions template, add property filters and pass the map to the inherited criteria
 * lookups, sometimes with caller SearchParams for paging and order. The two billable finders
 * instead build an HQL string with named parameters and run it through findByQuery. Each call
 * builds its own map, so no state is shared between calls.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.ProductBundle;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceResourceType;
import com.galvedex.model.Subscription;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.persistence.SubscriptionDAO;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.usage.model.BillingPeriodDates;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Implementation of subscription DAO
 */
@Repository("subscriptionDAO")
public class SubscriptionDAOImpl extends GenericHibernateDAO<Subscription> implements SubscriptionDAO {

    @Override
    public Subscription findByParam(String param) {
        // Only the uuid property is matched, and the single-result lookup is used, so a uuid is
        // expected to identify at most one subscription.
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("uuid", param);
        return findDistinctByCriteria(conditions);
    }

    @Override
    public List<Subscription> findByTenant(Tenant tenant, SearchParams params) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("tenant", tenant);
        return findByCriteria(params, conditions);
    }

    @Override
    public List<Subscription> findByUser(User user, SearchParams params) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("user", user);
        return findByCriteria(params, conditions);
    }

    @Override
    public List<Subscription> getSubscriptionsByState(Tenant tenant, User user, ProductBundle productBundle, SearchParams params,
            ServiceInstance serviceInstance, Subscription.State state, ServiceResourceType resourceType) {

        // A null argument leaves its property out of the map, so that property does not filter.
        // With every filter argument null, only the template conditions and params limit the
        // result.
        Map<String, Object> conditions = getConditionsTemplate();
        if (tenant != null) {
            conditions.put("tenant", tenant);
        }
        if (user != null) {
            conditions.put("user", user);
        }
        if (serviceInstance != null) {
            conditions.put("serviceInstance", serviceInstance);
        }
        if (productBundle != null) {
            conditions.put("productBundle", productBundle);
        }
        if (state != null) {
            conditions.put("state", state);
        }
        if (resourceType != null) {
            conditions.put("resourceType", resourceType);
        }
        return findByCriteria(params, conditions);
    }

    @Override
    public List<Subscription> findBillableSubscriptionsByUser(User user, SearchParams params, Date theInvoiceDate, Date prevInvoiceDay) {
        // Selection worked with prevInvoiceDay at day 0 and invoiceDate at day 30: a non-canceled
        // subscription activated on day -5 and terminated on day 12 is returned, one terminated on
        // day -1 is not, and one activated on day 31 is not.
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("user", user);
        parameters.put("invoiceDate", theInvoiceDate);
        parameters.put("prevInvoiceDay", prevInvoiceDay);
        parameters.put("state", Subscription.State.CANCELED);

        StringBuffer query = new StringBuffer();
        query.append("FROM Subscription subscriptions WHERE subscriptions.activationDate <= :invoiceDate");
        query.append(" AND subscriptions.state <> :state"); // CANCELED state
        // The IS NULL branch keeps subscriptions that have no termination date yet. Without it
        // they would fail the >= comparison and be dropped.
        query.append(" AND (subscriptions.terminationDate IS NULL OR subscriptions.terminationDate >= :prevInvoiceDay)");
        query.append(" AND user = :user");

        return findByQuery(query.toString(), parameters, params);
    }

    @Override
    public List<Subscription> findBillableSubscriptionsByTenant(Tenant tenant, SearchParams params, Date theInvoiceDate,
            Date prevInvoiceDay) {
        // Same query as findBillableSubscriptionsByUser, except that the last clause filters on
        // tenant instead of user. Change the two together to keep their selection rules the same.
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("tenant", tenant);
        parameters.put("invoiceDate", theInvoiceDate);
        parameters.put("prevInvoiceDay", prevInvoiceDay);
        parameters.put("state", Subscription.State.CANCELED);

        StringBuffer query = new StringBuffer();
        query.append("FROM Subscription subscriptions WHERE subscriptions.activationDate <= :invoiceDate");
        query.append(" AND subscriptions.state <> :state"); // CANCELED state
        query.append(" AND (subscriptions.terminationDate IS NULL OR subscriptions.terminationDate >= :prevInvoiceDay)");
        query.append(" AND tenant = :tenant");

        return findByQuery(query.toString(), parameters, params);
    }

    @Override
    public List<Subscription> getSubscriptionsDueForRenewal(Tenant tenant, BillingPeriodDates billingPeriodDates,
            SearchParams searchParams) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("tenant", tenant);
        conditions.put("state", Subscription.State.ACTIVE);
        // The period's start and end dates go into a two-element array in start, end order under
        // the nextRenewalDate_between key. Only ACTIVE subscriptions of the tenant are matched.
        Date[] between = { billingPeriodDates.getBillingPeriodStartDate(), billingPeriodDates.getBillingPeriodEndDate() };
        conditions.put("nextRenewalDate_between", between);
        return findByCriteria(searchParams, conditions);
    }
}
