/*
 * Looks up Subscription rows through the inherited Hibernate helpers. Five methods fill a map from
 * getConditionsTemplate and pass it to findByCriteria or findDistinctByCriteria. The two
 * billable-subscription methods instead build an HQL string with named parameters for findByQuery.
 * Optional filters go into the map only when non-null, so a null filter widens the result instead
 * of matching null.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.ProductBundle;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceResourceType;
import com.galvedex.model.Subscription;
import com.galvedex.model.Subscription.State;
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

@Repository("subscriptionDAO")
public class SubscriptionDAOImpl extends GenericHibernateDAO<Subscription> implements SubscriptionDAO {

	/**
	 * Matches on uuid alone and returns one distinct subscription rather than a list.
	 */
	@Override
	public Subscription findByParam(String uuid) {
		Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("uuid", uuid);
		return findDistinctByCriteria(conditions);
	}
	
	/**
	 * The tenant condition is set even when tenant is null, while a null state leaves the state
	 * unfiltered.
	 */
	@Override
	public List<Subscription> findByTenant(Tenant tenant, State state,SearchParams params) {
		Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("tenant", tenant);
		if (state != null) {
			conditions.put("state", state);
		}
		return findByCriteria(params, conditions);		
	}
	
	@Override
	public List<Subscription> findByUser(User user, State state,SearchParams params) {
		Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("user", user);
		if (state != null) {
			conditions.put("state", state);
		}
		return findByCriteria(params, conditions);		
	}

	/**
	 * Each of the six filters is added only when non-null. Passing just a tenant and State.ACTIVE
	 * yields that tenant's active subscriptions across all users, bundles, instances and resource
	 * types. With all six null, only what getConditionsTemplate starts with restricts the result.
	 */
	@Override
	public List<Subscription> getSubscriptionsByState(Tenant tenant, User user,
			ProductBundle productBundle, SearchParams params,ServiceInstance serviceInstance, 
			State state, ServiceResourceType resourceType) {
		Map<String, Object> conditions = getConditionsTemplate();
		if (tenant != null) {
			conditions.put("tenant", tenant);
		}
		if (user != null) {
			conditions.put("user", user);
		}
		if(serviceInstance != null){
		    conditions.put("serviceInstance", serviceInstance); 
		}
		if(productBundle != null){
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

	/**
	 * Selects subscriptions that overlap the billing window: activated on or before
	 * theInvoiceDate, not CANCELED, and either open-ended or terminated on or after
	 * prevInvoiceDay. With prevInvoiceDay on day 1 and theInvoiceDate on day 31, a subscription
	 * activated on day 5 and terminated on day 20 is included. One terminated before day 1 is not,
	 * nor is one activated on day 32.
	 */
	@Override
	public List<Subscription> findBillableSubscriptionsByUser(User user,
			SearchParams params, Date theInvoiceDate, Date prevInvoiceDay) {
		Map<String,Object> parameters = new HashMap<String,Object>();
		parameters.put("user", user);
		parameters.put("invoiceDate", theInvoiceDate);
		parameters.put("prevInvoiceDay", prevInvoiceDay);
		// CANCELED is bound as a parameter and excluded with <>, so every other state counts as
		// billable.
		parameters.put("state", State.CANCELED);
		
		StringBuffer	query = new StringBuffer();
		query.append("FROM Subscription subscriptions WHERE subscriptions.activationDate <= :invoiceDate");
		query.append(" AND subscriptions.state <> :state");
		query.append(" AND (subscriptions.terminationDate IS NULL OR subscriptions.terminationDate >= :prevInvoiceDay)");
		// The named parameters in this string must match the keys put in the map above.
		query.append(" AND user = :user");
		
		return findByQuery(query.toString(), parameters,params);
	}

	/**
	 * Same billing-window query as findBillableSubscriptionsByUser but restricted by tenant, so a
	 * change to the window rules belongs in both methods.
	 */
	@Override
	public List<Subscription> findBillableSubscriptionsByTenant(Tenant tenant,
                                                                SearchParams params, Date theInvoiceDate, Date prevInvoiceDay) {
        Map<String,Object> parameters = new HashMap<String,Object>();
        parameters.put("tenant", tenant);
        parameters.put("invoiceDate", theInvoiceDate);
        parameters.put("prevInvoiceDay", prevInvoiceDay);
        parameters.put("state", State.CANCELED);

        StringBuffer    query = new StringBuffer();
        query.append("FROM Subscription subscriptions WHERE subscriptions.activationDate <= :invoiceDate");
        query.append(" AND subscriptions.state <> :state");
        query.append(" AND (subscriptions.terminationDate IS NULL OR subscriptions.terminationDate >= :prevInvoiceDay)");
        query.append(" AND tenant = :tenant");

        return findByQuery(query.toString(), parameters,params);
	}

	/**
	 * Restricts to the tenant's ACTIVE subscriptions and puts the billing period end date under
	 * the nextRenewalDate_le key. billingPeriodDates must not be null, since its end date is read
	 * directly.
	 */
	@Override
	public List<Subscription> getSubscriptionsDueForRenewal(Tenant tenant,BillingPeriodDates billingPeriodDates,
			SearchParams searchParams) {
		Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("tenant", tenant);
		conditions.put("state", Subscription.State.ACTIVE);
		conditions.put("nextRenewalDate_le", billingPeriodDates.getBillingPeriodEndDate());
		return findByCriteria(searchParams, conditions);
	}
}
