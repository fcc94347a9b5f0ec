package com.galvedex.persistence;

import com.galvedex.model.ProductBundle;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceResourceType;
import com.galvedex.model.Subscription;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.usage.model.BillingPeriodDates;

import java.util.Date;
import java.util.List;

/**
 * Subscriptions, scoped by tenant or user. The billable finders take a look ahead date and an end
 * date to bound the billing window, and getSubscriptionsByState narrows by several optional
 * dimensions.
 */
public interface SubscriptionDAO extends GenericDAO<Subscription> {


    /**
     * Find a subscription by its uuid.
     * 
     * @param param
     * @return
     */
	public Subscription findByParam(String param);

    /**
     * Finds the subscriptions for a particular tenant
     * 
     * @param tenant
     * @param searchParams
     * @return List<Subscription>
     */
    public List<Subscription> findByTenant(Tenant tenant, SearchParams searchParams);


    /**
     * Finds the user subscriptions
     * 
     * @param user
     * @param searchParams
     * @return List<Subscription>
     */
    public List<Subscription> findByUser(User user, SearchParams searchParams);


    /**
     * Finds the billable subscriptions for a particular user and organization
     * 
     * @param currentUser
     * @param searchParams
     * @param lookAheadDate
     * @param prevInvoiceDay
     * @return subscription list
     */
    public List<Subscription> findBillableSubscriptionsByUser(User currentUser, SearchParams searchParams, Date lookAheadDate, Date prevInvoiceDay);


    /**
     * Find the billable subscriptions by tenant
     * 
     * @param tenant
     * @param searchParams
     * @param lookAheadDate
     * @param prevInvoiceDay
     * @return subscription list
     */
    public List<Subscription> findBillableSubscriptionsByTenant(Tenant tenant, SearchParams searchParams, Date lookAheadDate, Date prevInvoiceDay);
    

    /**
     * Get the subscriptions for the given tenant, user, product bundle, service instance,
     * service resource and state
     * 
     * @param tenant
     * @param user
     * @param productBundle
     * @param searchParams
     * @param serviceInstance
     * @param state of subscription ACTIVE/CANCELLED/INACTIVE
     * @param resourceType 
     * @return
     */
    public List<Subscription> getSubscriptionsByState(Tenant tenant, User user, ProductBundle productBundle,
            SearchParams searchParams, ServiceInstance serviceInstance, Subscription.State state, ServiceResourceType resourceType);
    
    
    /**
     * Method finds the subscriptions that are due for renewal within the given billing period
     * 
     * @param tenant
     * @param billingPeriodDates
     * @param searchParams
     * @return List<Subscription>
     */
    public List<Subscription> getSubscriptionsDueForRenewal(Tenant tenant, BillingPeriodDates billingPeriodDates, SearchParams searchParams);
}
