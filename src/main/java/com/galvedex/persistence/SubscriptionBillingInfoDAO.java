package com.galvedex.persistence;

import com.galvedex.model.Subscription;
import com.galvedex.model.SubscriptionBillingInfo;
import com.galvedex.model.Tenant;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.usage.model.BillingPeriodDates;

import java.util.List;

/**
 * The Interface <code>SubscriptionBillingInfoDAO</code> defines methods to access subscription billing info
 * 
 */
public interface SubscriptionBillingInfoDAO extends GenericDAO<SubscriptionBillingInfo> {
    /**
     * Returns the billing info record kept for the given subscription.
     */
    public SubscriptionBillingInfo findBySubscription(Subscription subscription);

    /**
     * Returns a List of Subscriptions with auto renew on, which are due for renewal
     * 
     * @param tenant
     * @param billingPeriodDates
     * @param searchParams
     * @return List<Subscription>
     */
    public List<Subscription> getSubscriptionsDueForRenewal(Tenant tenant, BillingPeriodDates billingPeriodDates,
            SearchParams searchParams);
}
