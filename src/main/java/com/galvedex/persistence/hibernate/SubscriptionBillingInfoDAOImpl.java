/*
 * Hibernate repository for subscription billing records: it finds the billing record of one
 * subscription and lists subscriptions due for renewal. The renewal query joins each billing
 * record to its subscription, keeps those of the given tenant that are ACTIVE with a
 * nextRenewalDate on or before the billing period's end date, optionally pages the rows, then maps
 * each record to its Subscription.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.Subscription;
import com.galvedex.model.SubscriptionBillingInfo;
import com.galvedex.model.Tenant;
import com.galvedex.persistence.SubscriptionBillingInfoDAO;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.usage.model.BillingPeriodDates;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository("SubscriptionBillingInfoDAO")
public class SubscriptionBillingInfoDAOImpl extends GenericHibernateDAO<SubscriptionBillingInfo> implements
    SubscriptionBillingInfoDAO {

    @Override
    public SubscriptionBillingInfo findBySubscription(Subscription subscription) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("subscription", subscription);
        // The single condition matches on the billing record's subscription property and is passed
        // to findDistinctByCriteria from GenericHibernateDAO.
        return findDistinctByCriteria(conditions);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.galvedex.persistence.SubscriptionBillingInfoDAO#getSubscriptionsDueForRenewal
     * (com.galvedex.model.Tenant, com.galvedex.usage.model.BillingPeriodDates,
     * com.galvedex.portal.config.SearchParams)
     */
    @Override
    public List<Subscription> getSubscriptionsDueForRenewal(Tenant tenant, BillingPeriodDates billingPeriodDates,
        SearchParams searchParams) {
        // The alias is what lets the restrictions reach subscription.tenant and
        // subscription.state; le makes the period end inclusive, and with no lower bound, renewals
        // left over from earlier periods are returned too.
        Criteria criteria =
            getCriteria().createAlias("subscription", "subscription").add(Restrictions.eq("subscription.tenant", tenant))
                .add(Restrictions.eq("subscription.state", Subscription.State.ACTIVE))
                .add(Restrictions.le("nextRenewalDate", billingPeriodDates.getBillingPeriodEndDate()));

        // Paging is applied only for a positive maxResults, so null params or maxResults 0 return
        // every match; start 20 with maxResults 10 gives rows 21 to 30.
        if (searchParams != null && searchParams.getMaxResults() > 0) {
            criteria.setFirstResult(searchParams.getStart());
            criteria.setMaxResults(searchParams.getMaxResults());
        }
        List<SubscriptionBillingInfo> subscriptionBillingInfos = criteria.list();
        List<Subscription> subscriptions = new ArrayList<Subscription>();
        // When nothing matches, the caller gets an empty list rather than null.
        if (CollectionUtils.isNotEmpty(subscriptionBillingInfos)) {
            for (SubscriptionBillingInfo subscriptionBillingInfo : subscriptionBillingInfos) {
                subscriptions.add(subscriptionBillingInfo.getSubscription());
            }
        }

        return subscriptions;
    }

}
