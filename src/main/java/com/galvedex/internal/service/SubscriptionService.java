package com.galvedex.internal.service;

import com.galvedex.model.ProductBundle;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.Subscription;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.service.exceptions.ProvisionReconfigureFailedException;
import com.galvedex.service.exceptions.ProvisionResourceFailedException;
import com.galvedex.service.exceptions.SubscriptionStateChangeFailedException;
import com.galvedex.usage.model.BillingPeriodDates;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.security.access.prepost.PostAuthorize;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.validation.BindingResult;

/**
 * Proxy interface for managing all product subscriptions.
 * 
 */
public interface SubscriptionService {
    /* Create a new subscription */
    @PostAuthorize("returnObject == null or hasPermission(returnObject.user, 'read') or hasPermission(returnObject.tenant, 'write') or hasAnyRole('ROLE_ACCOUNT_MGMT', 'ROLE_ACCOUNT_ADMIN') or hasRole('ROLE_SYSTEM')")
    public Subscription createSubscription(User user, ProductBundle productBundle, String serviceInstanceUuid, String resourceTypeName, boolean provision, boolean enableWorkflow, com.pelvaro.cpbm.access.Subscription accessSubscription, Map<String, String> subscriptionAttributes);

    /**
     * Same as the form above without subscription attributes. For a bundle subscription the
     * bundle is given and the service instance uuid and resource type name may be null; for a
     * utility subscription the bundle is null.
     */
    @PostAuthorize("returnObject == null or hasPermission(returnObject.user, 'read') or hasPermission(returnObject.tenant, 'write') or hasAnyRole('ROLE_ACCOUNT_MGMT', 'ROLE_ACCOUNT_ADMIN') or hasRole('ROLE_SYSTEM')")
    public Subscription createSubscription(User user, ProductBundle productBundle, String serviceInstanceUuid, String resourceTypeName, boolean isProvisioned, boolean enableWorkflow, com.pelvaro.cpbm.access.Subscription accessSubscription);

    /* Update an existing subscription */
    @PreAuthorize("hasPermission(#subscription.user, 'write') or hasPermission(#subscription.tenant, 'write') or hasAnyRole('ROLE_ACCOUNT_MGMT', 'ROLE_ACCOUNT_ADMIN') or hasRole('ROLE_SYSTEM')")
    public void updateSubscription(Subscription subscription);

    /* Terminate a subscription */
    @PreAuthorize("hasPermission(#subscription.user, 'write') or hasPermission(#subscription.tenant, 'write') or hasAnyRole('ROLE_ACCOUNT_MGMT', 'ROLE_ACCOUNT_ADMIN') or hasRole('ROLE_SYSTEM')")
    public void terminateSubscription(Subscription subscription,boolean destroyResource);

    /* Get all subscriptions for a given tenant */
    public List<Subscription> getSubscriptions(Tenant tenant);
    
    /**
     * Retrieve subscriptions for given tenant.
     * @deprecated please use getSubscriptions(Tenant tenant, Subscription.State state, Integer first, Integer max)
     */
    @Deprecated
    public List<Subscription> getSubscriptions(Tenant tenant, Integer firstIndex, Integer maxResults);
    
    /**
     * Retrieve subscriptions for given tenant.
     */
    public List<Subscription> getSubscriptions(Tenant tenant, Subscription.State state, Integer firstIndex, Integer maxResults);
    
    /**
     * Retrieve subscriptions for given tenant.
     * Retrieves subscriptions that are either usage based or support based or any entitlement based on a rate card
     * These subscriptions are required to fetch their price at the start of the billing period
     */
    public List<Subscription> getSubscriptionRateCardEntitlements(Tenant tenant, List<Subscription> subscriptions);

    
    /**
     * Retrieve subscriptions for given user.
     * @deprecated please use getSubscriptions(User user, Subscription.State state, Integer first, Integer max)
     */
    @Deprecated
    public List<Subscription> getSubscriptions(User user, Integer first, Integer max);
    
    /**
     * Retrieve subscriptions for the user with the given state.
     */
    public List<Subscription> getSubscriptions(User user, Subscription.State state, Integer first, Integer max);
    
    /* Get the subscription with the given subscription number or resource handle */
    @PostAuthorize("returnObject == null or hasPermission(returnObject.user, 'read') or hasPermission(returnObject.tenant, 'write') or hasAnyRole('ROLE_FINANCE_CRUD','ROLE_ACCOUNT_MGMT', 'ROLE_ACCOUNT_ADMIN')")
    public Subscription locateSubscriptionByParam(String param, boolean withCharges);
    
    /**
     * Locate Subscription by ResourcehHandle
     */
    @PostAuthorize("returnObject == null or hasPermission(returnObject.user, 'read') or hasPermission(returnObject.tenant, 'write') or hasAnyRole('ROLE_FINANCE_CRUD','ROLE_ACCOUNT_MGMT', 'ROLE_ACCOUNT_ADMIN')")
    public Subscription locateSubscriptionByResourceHandle(String resourceHandle, String serviceInstanceUuid, String resourceTypeName);
    
    /**
     * Locate a subscription by the Id
     */
    @PostAuthorize("returnObject == null or hasPermission(returnObject.user, 'read') or hasPermission(returnObject.tenant, 'write') or hasAnyRole('ROLE_FINANCE_CRUD','ROLE_ACCOUNT_MGMT', 'ROLE_ACCOUNT_ADMIN')")
    public Subscription locateSubscriptionById(Long id);

    /* Get all subscriptions that would be billable during the given time period for the given tenant/user */
    public List<Subscription> getBillableSubscriptions(User user, Date theInvoiceDate, Date prevInvoiceDay);
    /**
     * Same as the user overload above but scoped to a whole tenant; none of these list and count
     * methods carry security annotations.
     */
    public List<Subscription> getBillableSubscriptions(Tenant tenant, Date theInvoiceDate, Date prevInvoiceDay);
    
    /* Get count of all subscriptions for the given tenant/user */
    public int getCountByUser(User user);
    /**
     * Counts are not filtered by permission, so they may differ from the protected
     * single-subscription lookups.
     */
    public int getCountByTenant(Tenant tenant);
    
    /**
     * Takes tenant, user and service instance together, so one call can narrow the count by all
     * three along with the state.
     */
    public int getCountByState(Tenant tenant, User user, ServiceInstance serviceInstance, Subscription.State state);
    
    /**
     * Declares a checked failure, so callers must handle provisioning errors; the returned String
     * is the only output of a successful call.
     */
    public String provisionResource(Subscription subscription) throws ProvisionResourceFailedException;
    /**
     * Resolves the resource type from a service uuid plus a usage type name, both given as plain
     * strings.
     */
    public String getResourceType(String serviceUuid, String usageTypeName);
    
    /**
     * The boolean result is the only indication of whether activation succeeded; no exception is
     * declared.
     */
    public boolean activateSubscription(Subscription subscription);

    /**
     * Paging uses primitive ints here, so unlike the Integer overloads a null offset or limit
     * cannot be passed.
     */
    public List<Subscription> getSubscriptionsDueForRenewal(Tenant tenant,
            BillingPeriodDates billingPeriodDates, int firstResult, int maxResults);
    
    /**
     * Primitive paging ints again; the state filter comes last, after the paging values.
     */
    public List<Subscription> findAllSubscriptionsByState(Tenant tenant, User user, ServiceInstance serviceInstance, ProductBundle productBundle, int firstResult, int maxResults, Subscription.State selectedState);
    /**
     * No return value or declared exception, so any failure surfaces only as an unchecked
     * exception.
     */
    void preAuthSubscription(Subscription subscription);
    
    /**
     * Checks if product version is is still valid
     * 
     * @param subscription
     * @param productBundle
     */
    public boolean isCurrentSubscriptionValid(Subscription subscription, ProductBundle productBundle);
    
    /**
     * Shares the provisioning exception with provisionResource, so callers handle both the same
     * way.
     */
    public String updateResource(Subscription subscription) throws ProvisionResourceFailedException;
    
    /**
     * Declares a checked state-change failure; forceCancelSubscription further down declares the
     * same exception.
     */
    public void cancelSubscription(Subscription subscription) throws SubscriptionStateChangeFailedException;

    /**
     * Tenant and user are matched by uuid and the product bundle by id here rather than by entity,
     * and isAscending is a boolean flag.
     */
    public List<Subscription> list(Subscription.State state, String tenantUuid, String userUuid, String productBundleId, int firstResult, int maxResults, String sortBy,
        boolean isAscending);

    /**
     * The post-check runs on the returned value, so a caller without access gets an access denial
     * rather than null; a null result always passes.
     */
    @PostAuthorize("returnObject == null or hasPermission(returnObject.user, 'read') or hasPermission(returnObject.tenant, 'write') or hasAnyRole('ROLE_FINANCE_CRUD','ROLE_ACCOUNT_MGMT', 'ROLE_ACCOUNT_ADMIN')")
    public Subscription get(String id);

    /**
     * Unlike terminateSubscription, this id-based variant carries no security annotation.
     */
    public void terminate(String id, boolean destroyResource);

    /**
     * Access is checked only after the subscription has been created, so the creation itself
     * happens before a denied caller is rejected.
     */
    @PostAuthorize("returnObject == null or hasPermission(returnObject.user, 'read') or hasPermission(returnObject.tenant, 'write') or hasAnyRole('ROLE_FINANCE_CRUD','ROLE_ACCOUNT_MGMT', 'ROLE_ACCOUNT_ADMIN')")
    public Subscription create(User adminUser, String productBundleId, boolean provision, String configurationData, String serviceInstanceUuid,
        String resourceType, String filters, String context, com.pelvaro.cpbm.access.Subscription accessSubscription, BindingResult results);

    /**
     * Reconfiguration writes the configuration data, filters and context into the destination
     * subscription, both subscriptions given by id, with service instance and resource type given as
     * plain strings.
     */
    public Subscription reconfigure(String configurationData, String serviceInstanceUuid, String resourceType, String filters, String context,
        String sourceSubscriptionId, String destinationSubscriptionId) throws ProvisionResourceFailedException;

    /**
     * Looks up the subscription by id and provisions its resource unless the resource type is a
     * service bundle.
     */
    public Subscription provision(String subscriptionId, String resourceType) throws ProvisionResourceFailedException;

    /* Get count of all subscriptions for the given state, tenant uuid, user uuid and product bundle id */
    public int count(Subscription.State state, String tenantUuid, String userUuid, String productBundleId);
    /**
     * Validation errors are reported through the BindingResult instead of a return value.
     */
    public void updateSubscription(com.pelvaro.cpbm.access.Subscription accessSubscription, BindingResult results);
    /**
     * Same name as the entity overload above, but this one also writes its validation errors into
     * the BindingResult.
     */
    public boolean isCurrentSubscriptionValid(com.pelvaro.cpbm.access.Subscription accessSubscription, ProductBundle productBundle, BindingResult results);
    
    /**
     * The SpEL refers to #user, but no parameter of this method is named user; only adminUser
     * exists.
     */
    @PreAuthorize("hasPermission(#user, 'read')")
    public Subscription provisionOrReconfigureSubscription(com.pelvaro.cpbm.access.Subscription accessSubscription, BindingResult results,
            boolean provision, String productCode, String planCode, String resourceHandle, String resourceType,
            String operatingSystem, User adminUser, Map<String, String> attributesMap, ArrayList<String> resourceAttributes)
            throws ProvisionResourceFailedException, ProvisionReconfigureFailedException;
    /**
     * Returns a Subscription, so callers should use the returned object rather than assume the
     * argument was changed in place.
     */
    public Subscription updateFilterAndResourceComponentNamesinConfigurationData(Subscription subscription);
    /**
     * Paging here uses Long offsets together with Integer sort codes, unlike the other
     * getSubscriptions overloads.
     */
    List<Subscription> getSubscriptions(User user, Subscription.State state, Long first, Long max, Integer sortBy, Integer sortOrder);
    
    /**
     * Tenant counterpart of the user overload above, using the same Long paging and Integer sort
     * parameters.
     */
    List<Subscription> getSubscriptions(Tenant tenant, Subscription.State state, Long first, Long max, Integer sortBy, Integer sortOrder);
    /**
     * The boolean result is the only sign of whether the states were updated.
     */
    public boolean validateAndUpdateStates(Subscription subscription);
    
    /**
     * Returns nothing and declares no checked exception.
     */
    public void handleSubscriptionActivation(Subscription subscription);
    /**
     * force cancel the subscription required at following for update subscription     
     * @param subscription 
     */
    public void forceCancelSubscription(Subscription subscription) throws SubscriptionStateChangeFailedException;
    
    /**
     * The count takes the same paging and sort arguments as the matching list overload.
     */
    public int getSubscriptionCount( Tenant tenant, Subscription.State state, Long first, Long max, Integer sortBy,
    Integer sortOrder);
    
    /**
     * User counterpart of the tenant count above.
     */
    int getSubscriptionCount(User user, Subscription.State state, Long first, Long max, Integer sortBy, Integer sortOrder);
    
    /**
     * Returns a plain boolean with no security annotation; the argument is a Subscription entity.
     */
    boolean isInCurrentSession(Subscription subscription);
   
}
