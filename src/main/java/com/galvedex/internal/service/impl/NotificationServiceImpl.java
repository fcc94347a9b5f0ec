/*
 * Manages spend alert subscriptions by delegating to SpendAlertSubscriptionDAO: lookups by account
 * holder or user (optionally paged), save and delete, a count per holder, and a check against a
 * configured maximum number of alerts. The paged lookups turn a 1-based page number and a page
 * size into a SearchParams start offset and limit before querying. Removal first detaches the
 * subscription from its user's collection and then deletes it. The maximum check reuses the
 * unpaged account holder lookup, so its count covers every subscription of the chosen tenant.
 */
package com.galvedex.internal.service.impl;

import com.galvedex.internal.service.ActorService;
import com.galvedex.internal.service.NotificationService;
import com.galvedex.model.AccountHolder;
import com.galvedex.model.SpendAlertSubscription;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.persistence.SpendAlertSubscriptionDAO;
import com.galvedex.portal.config.Configuration;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.service.TenantService;
import com.galvedex.service.UserService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("notificationService")
public class NotificationServiceImpl implements NotificationService {
    private static Logger logger = Logger.getLogger(NotificationServiceImpl.class);

    @Autowired
    protected ActorService actorService;

    @Autowired
    private SpendAlertSubscriptionDAO subscriptionDAO;

    @Autowired
    protected Configuration config;

    @Autowired
    protected TenantService tenantService;

    @Autowired
    protected UserService userService;

    @Autowired
    protected ApplicationContext context;

    @Override
    @Transactional
    public List<SpendAlertSubscription> getSubscriptionsOnAccountHolder(AccountHolder accountHolder) {
        return subscriptionDAO.findByAccountHolder(accountHolder);
    }

    /**
     * Offset is (page - 1) * page size: page 3 with perPage 10 starts at row 20. A null perPage
     * keeps whatever limit SearchParams already holds, and a null or non-positive page leaves the
     * start unset.
     */
    public List<SpendAlertSubscription> getSubscriptionsOnAccountHolder(AccountHolder accountHolder, Integer page,
            Integer perPage) {
        SearchParams params = new SearchParams();

        if (perPage != null) {
            params.setMaxResults(perPage);
        }

        // Runs after setMaxResults because the offset is computed from getMaxResults.
        if ((page != null) && (page > 0)) {
            params.setStart(((page - 1) * params.getMaxResults()));
        }

        return subscriptionDAO.findByAccountHolder(accountHolder, params);
    }

    @Transactional
    public List<SpendAlertSubscription> getAllSubscriptions(AccountHolder accountHolder) {
        logger.debug("Entering getAllSubscriptions" + accountHolder);
        // Passing null page and perPage sets neither limit nor offset, so every subscription of
        // the holder is fetched and sorted.
        return getAllSubscriptions(accountHolder, null, null);
    }

    @Transactional
    public List<SpendAlertSubscription> getAllSubscriptions(AccountHolder accountHolder, Integer page, Integer perPage) {
        logger.debug("Entering getAllSubscriptionsOnAccHolder" + accountHolder);
        SearchParams params = new SearchParams();

        if (perPage != null) {
            params.setMaxResults(perPage);
        }

        if ((page != null) && (page > 0)) {
            params.setStart(((page - 1) * params.getMaxResults()));
        }
        // The DAO result is copied into a new list so that sorting in place leaves the DAO's list
        // in its original order.
        List<SpendAlertSubscription> subscriptions = new ArrayList<SpendAlertSubscription>();
        subscriptions.addAll(subscriptionDAO.findByAccountHolder(accountHolder, params));
        // Sorting happens after paging, so only the rows of the requested page are ordered: by
        // account holder name, then by percentage ascending when the names match. For example, two
        // subscriptions on the same holder at 80 and 50 come out as 50, then 80.
        Collections.sort(subscriptions, new Comparator<SpendAlertSubscription>() {

            @Override
            public int compare(SpendAlertSubscription o1, SpendAlertSubscription o2) {
                if (o1.getAccountHolder().getAccontHolderName()
                        .equals(o2.getAccountHolder().getAccontHolderName())) {
                    return o1.getPercentage().compareTo(o2.getPercentage());
                }
                return o1.getAccountHolder().getAccontHolderName()
                        .compareTo(o2.getAccountHolder().getAccontHolderName());
            }
        });

        logger.debug("Leaving getAllSubscriptionsOnAccHolder" + accountHolder);
        return subscriptions;
    }

    @Transactional
    public List<SpendAlertSubscription> getUserSubscriptions(User user) {
        return subscriptionDAO.findByUser(user);

    }

    public List<SpendAlertSubscription> getUserSubscriptions(User user, Integer page, Integer perPage) {
        SearchParams params = new SearchParams();

        if (perPage != null) {
            params.setMaxResults(perPage);
        }

        if ((page != null) && (page > 0)) {
            params.setStart(((page - 1) * params.getMaxResults()));
        }
        // User lookups request descending order, unlike the account holder lookups, which set no
        // order.
        params.setOrder(SearchParams.Order.DESC);
        return subscriptionDAO.findByUser(user, params);
    }

    @Transactional
    public SpendAlertSubscription saveSubscription(SpendAlertSubscription subscription) {
        logger.debug("###### In saveSubscription of ASI");
        subscription = subscriptionDAO.save(subscription);
        logger.debug("###### Out saveSubscription of ASI");
        return subscription;
    }

    @Transactional
    public void removeSubscription(SpendAlertSubscription subscription) {
        logger.debug("###### In removeSubscription of ASI");
        User user = subscription.getUser();
        // Dropping the subscription from the user's collection before the delete keeps the
        // in-memory association consistent with the removed row.
        user.getSpendAlertSubscriptions().remove(subscription);
        subscriptionDAO.delete(subscription);
        logger.debug("###### Out removeSubscription of ASI");

    }

    public SpendAlertSubscription getSpendAlertSubscription(Long id) {
        return subscriptionDAO.find(id);
    }

    public boolean verifyMaxSubscription(String id, String tenantId, User user) {

        int maxalerts = config
                .getIntValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_alerts_maxSpendAlertNotifications);
        Tenant tenant = user.getTenant();
        // A user holding either account authority who also passes a tenantId is checked against
        // the tenant found by that accountId instead of their own tenant.
        if ((userService.hasAuthority(user, "ROLE_ACCOUNT_CRUD") || userService.hasAuthority(user, "ROLE_ACCOUNT_MGMT"))
                && (tenantId != null)) {
            tenant = tenantService.getTenantByParam("accountId", tenantId, false);
        }
        final List<SpendAlertSubscription> subscriptions = getSubscriptionsOnAccountHolder(tenant);
        // Returns true only while the count is below the configured maximum: with a maximum of 5,
        // four existing subscriptions give true and five give false. A null list is treated as
        // limit reached.
        if ((subscriptions != null) && (subscriptions.size() < maxalerts)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    public int getCountByAccountHolder(AccountHolder accountHolder) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        String query = "";
        // The query is chosen by holder type: users match on subscriber_id, tenants on target_id,
        // and both pass the id as a string. Any other holder type leaves the query empty and the
        // parameter map empty.
        if (accountHolder instanceof User) {
            query = "select count(*) from SpendAlertSubscription where subscriber_id=:user";
            parameters.put("user", Long.toString(accountHolder.getId()));
        } else if (accountHolder instanceof Tenant) {
            query = "select count(*) from SpendAlertSubscription where target_id=:accountHolderId";
            parameters.put("accountHolderId", Long.toString(accountHolder.getId()));
        }
        // The count returned by the DAO is narrowed to int by the cast.
        return (int) subscriptionDAO.findCountByQuery(query, parameters);
    }

}
