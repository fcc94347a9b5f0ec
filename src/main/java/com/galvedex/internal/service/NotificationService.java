package com.galvedex.internal.service;

import com.galvedex.model.AccountHolder;
import com.galvedex.model.SpendAlertSubscription;
import com.galvedex.model.User;

import java.util.List;

import org.springframework.security.access.prepost.PostAuthorize;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Proxy interface for managing all billing-related notifications.
 */
public interface NotificationService {

    /**
     * Returns list of {@link SpendAlertSubscription} for an {@link AccountHolder}. This method
     * returns subscriptions on users also. So clients should make sure both the subscriptions on
     * tenant and users are returned.
     * 
     * @return List<SpendAlertSubscription>
     */
    @PostFilter("hasPermission(filterObject.user, 'read')")
    public List<SpendAlertSubscription> getSubscriptionsOnAccountHolder(AccountHolder accountHolder);

    /**
     * Returns list of {@link SpendAlertSubscription} for an {@link AccountHolder} starting from
     * firstResult and upto maxResults. This method returns subscriptions on users also. So clients
     * should make sure both the subscriptions on tenant and users are returned.
     * 
     * @return List<SpendAlertSubscription>
     */
    @PostFilter("hasPermission(filterObject.user, 'read')")
    public List<SpendAlertSubscription> getSubscriptionsOnAccountHolder(AccountHolder accountHolder, Integer firstResult, Integer maxResults);

    /**
     * Returns list of {@link SpendAlertSubscription} for a {@link User}
     */
    @PreAuthorize("hasPermission(#user, 'read')")
    @PostFilter("hasPermission(filterObject.user, 'read')")
    public List<SpendAlertSubscription> getUserSubscriptions(User user);

    /**
     * Returns list of {@link SpendAlertSubscription} for a {@link User} from firstResult to
     * maxResults.
     */
    @PreAuthorize("hasPermission(#user, 'read')")
    @PostFilter("hasPermission(filterObject.user, 'read')")
    public List<SpendAlertSubscription> getUserSubscriptions(User user, Integer firstResult, Integer maxResults);

    /**
     * Save {@link SpendAlertSubscription}
     */
    @PreAuthorize("hasPermission(#subscription.user, 'write') or hasRole('ROLE_ACCOUNT_MGMT')")
    public SpendAlertSubscription saveSubscription(SpendAlertSubscription subscription);

    /**
     * Deletes the given {@link SpendAlertSubscription}.
     */
    @PreAuthorize("hasPermission(#subscription.user, 'write')")
    public void removeSubscription(SpendAlertSubscription subscription);

    /**
     * Returns the {@link SpendAlertSubscription} for a given id
     */
    @PostAuthorize("hasPermission(returnObject.user, 'read')")
    public SpendAlertSubscription getSpendAlertSubscription(Long id);
    
    /**
     * Returns list of {@link SpendAlertSubscription} for an {@link AccountHolder}. This method
     * returns subscriptions of all types (including plan subscriptions). So clients should make
     * sure both the subscriptions on tenant and users are returned.
     * 
     * @return List<SpendAlertSubscription>
     */
    @PostFilter("hasPermission(filterObject.user, 'read')")
    public List<SpendAlertSubscription> getAllSubscriptions(AccountHolder accountHolder);
    
    /**
     * Returns list of {@link SpendAlertSubscription} for an {@link AccountHolder} starting from
     * firstResult and upto maxResults. This method returns subscriptions of all types (including
     * plan subscriptions). So clients should make sure both the subscriptions on tenant and users
     * are returned.
     * 
     * @return List<SpendAlertSubscription>
     */
    @PostFilter("hasPermission(filterObject.user, 'read')")
    public List<SpendAlertSubscription> getAllSubscriptions(AccountHolder accountHolder, Integer firstResult, Integer maxResults);
    
    /**
     * Spring Security checks read permission on the given user before the call runs, so a caller
     * without it gets an access denial and no boolean result.
     */
    @PreAuthorize("hasPermission(#user, 'read')")
    public boolean verifyMaxSubscription(String productCode, String tenantId, User user);
    
    /**
     * Unlike the list methods, this count carries no security annotation, so its result is not
     * reduced by the per-user read permission and can exceed what the filtered lists return.
     */
    public int getCountByAccountHolder(AccountHolder accountHolder);
}
