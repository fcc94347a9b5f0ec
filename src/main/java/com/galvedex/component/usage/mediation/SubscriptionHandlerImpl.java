/*
 * Reconciles a batch of usage records with the portal's subscriptions, creating utility
 * subscriptions or flagging changed resources as needed. For each record, map looks up the
 * subscription by resource handle, service instance and resource type, then takes one of three
 * paths: no subscription, an expired subscription, or a live one. In the last path the record's
 * component discriminator values are checked against the provisioning constraints of the
 * subscription's product bundle revision. The cloud connector is asked to validate resources
 * before handles are reactivated or an expired subscription gets a replacement. A per-instance
 * cache of resource-type discriminators is emptied by preProcess and postProcess around each
 * batch.
 */
package com.galvedex.component.usage.mediation;

import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.pelvaro.cpbm.platform.model.UsageAttribute;
import com.pelvaro.cpbm.platform.model.UsageData;
import com.pelvaro.cpbm.platform.spi.CloudConnector;
import com.galvedex.event.PortalEvent;
import com.galvedex.event.SubscriptionChangeEvent;
import com.galvedex.event.UtilitySubscriptionEvent;
import com.galvedex.internal.service.ActorService;
import com.galvedex.internal.service.EmailService;
import com.galvedex.internal.service.SubscriptionService;
import com.galvedex.model.ChannelRevision;
import com.galvedex.model.ProductBundleRevision;
import com.galvedex.model.ServiceDiscriminator;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceResourceType;
import com.galvedex.model.ServiceResourceTypeGroup;
import com.galvedex.model.ServiceResourceTypeGroupComponent;
import com.galvedex.model.ServiceUsageType;
import com.galvedex.model.Subscription;
import com.galvedex.model.SubscriptionHandle;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.persistence.ServiceInstanceDao;
import com.galvedex.service.ChannelService;
import com.galvedex.service.DateTimeService;
import com.galvedex.service.ProductBundleService;
import com.galvedex.service.SubscriptionHandler;
import com.galvedex.service.UserService;
import com.galvedex.service.billing.BillingAdminService;
import com.galvedex.service.exceptions.SubscriptionMapperException;
import com.galvedex.service.impl.AbstractService;
import com.galvedex.utils.DateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("subscriptionHandler")
public class SubscriptionHandlerImpl extends AbstractService implements
        SubscriptionHandler {


    @Autowired
    SubscriptionService subscriptionService;

    @Autowired
    ProductBundleService productBundleService;

    @Autowired
    UserService userService;

    @Autowired
    ServiceInstanceDao serviceInstanceDao;

    @Autowired
    ChannelService channelService;

    @Autowired
    ActorService actorService;

    @Autowired
    DateTimeService dateTimeService;

    @Autowired
    ConnectorManagementService connectorManagementService;

    @Autowired
    EmailService emailService;
    
    @Autowired
    BillingAdminService billingAdminService;

    /**
     * Selects which portal event createUtilitySubscription publishes after saving the new
     * subscription; getName returns the constant's own name.
     */
    public enum NotificationHeader {
        UTILITY_SUBSCRIPTION_CREATION, SUBSCRIPTION_CHANGED;

        public String getName() {
            return this.name();
        }
    }

    private static Logger logger = Logger.getLogger(SubscriptionHandlerImpl.class);

    /**
     * Joins service instance UUID and resource type name into the cache key, e.g. "abc" and "VM"
     * give "abc:VM".
     */
    private String keySeprator = ":";

    /**
     * Cache from "instanceUuid:resourceType" to the component names of that resource type, filled
     * lazily by map and cleared by preProcess and postProcess. It is an instance field, so it is
     * shared by every call on this Spring bean.
     */
    Map<String, Set<String>> serviceInstanceComponentDiscriminators = new HashMap<String, Set<String>>();

    @Override
    @SuppressWarnings("unchecked")
    public void map(List<UsageData> usageDatas) {
        
        // Any exception for one record is wrapped in SubscriptionMapperException and rethrown,
        // which ends the loop, so records after a failing one are not mapped in that call.
        for (UsageData usageData : usageDatas) {
            try{
                
                String resourceHandle = usageData.getResourceHandle();
                String resourceTypeName = usageData.getResourceType();
                String serviceInstanceUuid = usageData.getServiceInstanceUuid();

                // Records without a resource handle cannot be matched to a subscription and are
                // skipped before any lookup.
                if (StringUtils.isBlank(resourceHandle)) {
                    continue;
                }
                
                Subscription subscription = subscriptionService.locateSubscriptionByResourceHandle(
                                resourceHandle, serviceInstanceUuid, resourceTypeName);
                
                // The user's tenant drives both the tenant-state check in
                // createUtilitySubscription and the source channel used for the bundle check
                // below.
                User user = userService.getUserByParam("id", usageData.getUserId(), true);

                //if subscription is null, this means there is no such resource present 
                // in portal so we should create utility subscription
                if (subscription == null) {
                    logger.debug("#### there was no subscription found for resourceHandle: "
                                    + resourceHandle + " so creating utility subscription:");
                    createUtilitySubscription(usageData, resourceHandle, resourceTypeName,
                                    serviceInstanceUuid, user,
                                    NotificationHeader.UTILITY_SUBSCRIPTION_CREATION, subscription);
                }

                //subscription is terminated
                else if (subscription.getState().equals(Subscription.State.EXPIRED)) {
                    logger.debug("####Subscription was found terminated calling connector to get State of Resource:"
                                    + resourceHandle);
                    // The connector is looked up by the record's service instance UUID and cast to
                    // CloudConnector, so that instance must be backed by a cloud connector.
                    CloudConnector cloudConnector = (CloudConnector) connectorManagementService.getServiceInstance(serviceInstanceUuid);
                    boolean isValidResource = false;
                    
                   //make all the subscription handles inactive
                   for(SubscriptionHandle subscriptionHandle : subscription.getSubscriptionHandles()){
                       if(subscriptionHandle.isActive()){
                           subscriptionHandle.setDeactivatedBy(actorService.getActor());
                           subscriptionHandle.setDeactivatedAt(dateTimeService.getCurrentDate());
                           subscriptionHandle.setActive(false);
                       }
                   }
                   subscriptionService.updateSubscription(subscription);
                   // A resource the connector still considers valid is reported but has no live
                   // subscription, so a utility subscription is created for it, copying the
                   // expired subscription's configuration data.
                   isValidResource = cloudConnector.getSubscriptionLifecycleHandler().validate(subscription);
                    if (isValidResource) {
                        logger.debug("####Creating utility Subscription becuase resource was found "
                                        + "active and subscription was terminated this may "
                                        + "happen in case of resource destroyed failed or recovered");
                        createUtilitySubscription(usageData, resourceHandle, resourceTypeName,
                                        serviceInstanceUuid, user, NotificationHeader.UTILITY_SUBSCRIPTION_CREATION,subscription);
                        subscriptionService.updateSubscription(subscription);
                    }
                }

                // do the normal processing
                else {
                    // Subscriptions without a product bundle have no constraints to compare, so
                    // the only work is possibly reactivating their latest handle before moving on
                    // to the next record.
                    if (subscription.getProductBundle() == null) {
                        attachedResourceBackToSubscriptionIfNeeded(subscription);
                        continue;
                    }
                    //findout the change resource.
                    else if (subscription.getProductBundle() != null) {
                        attachedResourceBackToSubscriptionIfNeeded(subscription);
                        String serviceInstanceResouceTypeKey = serviceInstanceUuid + keySeprator + resourceTypeName;
                        Set<String> componentDiscriminators = serviceInstanceComponentDiscriminators.get(serviceInstanceResouceTypeKey);
                        ChannelRevision channelRevision = null;
                        // The account statement covering one day before the current date decides
                        // which channel revision applies.
                        Date previousDate = DateUtils.minusOneDay(dateTimeService.getCurrentDate());
                        AccountStatement accountStatement = billingAdminService.getAccountStatement(subscription.getTenant(), previousDate);
                        // Without that statement the record is skipped with no bundle check and no
                        // change.
                        if (accountStatement == null) {
                            logger.debug("###No account statement found for tenant : " + subscription.getTenant().getId() +
                                            ". Probably tenant is created today. Returning...");
                            continue;
                        }
                        // Both comparisons are strict: an activation date inside the statement's
                        // billing period uses the channel revision as of activation, while one
                        // outside it, or exactly on a boundary, uses the current revision. For
                        // example, activation in the middle of the period picks the revision in
                        // force on the activation date.
                        if(subscription.getActivationDate().before(accountStatement.getBillingPeriodEndDate()) &&
                                        subscription.getActivationDate().after(accountStatement.getBillingPeriodStartDate())){
                            channelRevision = channelService.getChannelRevision(user.getTenant().getSourceChannel(), subscription.getActivationDate(), true);
                        }else{
                            channelRevision = channelService.getCurrentChannelRevision(user.getTenant().getSourceChannel(), true);    
                        }
                        
                        // The discriminator set is computed once per key and reused for later
                        // records of the same instance and resource type until the cache is
                        // cleared.
                        if (serviceInstanceComponentDiscriminators.get(serviceInstanceResouceTypeKey) == null) {
                            componentDiscriminators = getResourceTypeDiscrimintors(resourceTypeName, serviceInstanceUuid);
                            serviceInstanceComponentDiscriminators.put(serviceInstanceResouceTypeKey, componentDiscriminators);
                        }
                        // If the channel revision has no entry for the subscription's bundle,
                        // isValidBundle stays true and the record causes no change.
                        ProductBundleRevision productBundleRevision = channelRevision.getProductBundleRevisionsMap().get(subscription.getProductBundle());
                        // Every component name is present in this map, with null where the record
                        // lacks that attribute, so the constraint check sees the full component
                        // set.
                        Map<String, String> usageDataComponentDiscriminator = getComponentDiscrimintorNameValueMap(usageData,componentDiscriminators);
                        boolean isValidBundle = true;
                        if (productBundleRevision != null) {
                            isValidBundle = productBundleService.isValidBundleForGivenDiscriminators(productBundleRevision.getProvisioningConstraints(), usageDataComponentDiscriminator);
                        }else{
                            logger.debug("Product bundle was not found for subscription" + subscription.getId());
                        }

                        // A record whose component values no longer satisfy the bundle's
                        // constraints counts as a resource change. The current active handle, if
                        // any, is deactivated and a new utility subscription is created with
                        // SUBSCRIPTION_CHANGED so the event links the old and new subscription
                        // ids.
                        if (!isValidBundle) {
                            SubscriptionHandle activeSubscriptionHandle = subscription.getActiveHandle();
                            logger.debug("####Change Resource was found for subscription id: "
                                            + subscription.getId() + " For Usage:" + usageDataComponentDiscriminator);
                            
                            if(activeSubscriptionHandle != null){
                                activeSubscriptionHandle.setDeactivatedBy(actorService.getActor());
                                activeSubscriptionHandle.setDeactivatedAt(dateTimeService.getCurrentDate());
                                activeSubscriptionHandle.setActive(false);
                            }
                            
                            createUtilitySubscription(usageData, resourceHandle, resourceTypeName,
                                            serviceInstanceUuid, user, NotificationHeader.SUBSCRIPTION_CHANGED,subscription);
                        }
                    }
                }
            }catch(Exception e) {
                throw new SubscriptionMapperException("#### Caught Exception"+
                    "while Subscription Mapping for " + "usagedata:" + usageData, e);
            }
            }
    }

    /**
     * Reactivates the subscription's newest handle, taken as the one with the highest id, when
     * that handle is inactive and the connector still validates the resource. With no handles, or
     * an already active newest handle, nothing is fetched or saved.
     */
    private void attachedResourceBackToSubscriptionIfNeeded(Subscription subscription) {
        
        //find the latest subscription handle.
        SubscriptionHandle lastSubscriptionHandle = null;
        for(SubscriptionHandle handle: subscription.getSubscriptionHandles()){
            if(lastSubscriptionHandle == null || (lastSubscriptionHandle.getId() < handle.getId())){
                lastSubscriptionHandle = handle;
            }
        }
        
        //check if its not active
        if(lastSubscriptionHandle != null && !lastSubscriptionHandle.isActive()){
            // The connector comes from the subscription's own service instance rather than from
            // the usage record.
            CloudConnector cloudConnector = (CloudConnector) connectorManagementService.getServiceInstance(subscription.getServiceInstance().getUuid());
            boolean isValidResource = false;
            isValidResource = cloudConnector.getSubscriptionLifecycleHandler().validate(subscription);
            if(isValidResource){
                // Clearing the deactivation fields along with the flag restores the handle to its
                // active form before the subscription is saved.
                lastSubscriptionHandle.setDeactivatedAt(null);
                lastSubscriptionHandle.setDeactivatedBy(null);
                lastSubscriptionHandle.setActive(true);
                subscriptionService.updateSubscription(subscription); 
            }
        }
    }

    /**
     * Creates, activates and saves a new subscription carrying a handle for the record's resource,
     * then publishes the event chosen by notificationHeader. Tenants in state NEW or TERMINATED
     * get no subscription and no event. oldSubscription is null when called from the
     * no-subscription path, and only then is the configuration data built from the usage record.
     */
    private void createUtilitySubscription(UsageData usageData,
                                           String resourceHandle,
                                           String resourceTypeName,
                                           String serviceInstanceUuid,
                                           User user,
                                           NotificationHeader notificationHeader, Subscription oldSubscription) {
        // create utility subscription
        if (!(user.getTenant().getState().equals(Tenant.State.NEW) || user.getTenant().getState().equals(Tenant.State.TERMINATED))) {
            Subscription newUtilitysubscription = subscriptionService
                            .createSubscription(user,
                                                null,
                                                serviceInstanceUuid,
                                                resourceTypeName,
                                                false, false, null);
            // Copying the old configuration data keeps the previous subscription's settings; a
            // null result triggers the discriminator-based configuration below.
            String configurationData = oldSubscription == null ? null:oldSubscription.getConfigurationData();
            newUtilitysubscription.setConfigurationData(configurationData);
            SubscriptionHandle subscriptionHandle = new SubscriptionHandle(newUtilitysubscription,
                                                                           resourceHandle,
                                                                           usageData.getServiceInstanceUuid(),
                                                                           usageData.getResourceType(),
                                                                           actorService.getActor());
            newUtilitysubscription.addHandle(subscriptionHandle);
            newUtilitysubscription.setState(Subscription.State.ACTIVE);
            newUtilitysubscription.setActivationDate(dateTimeService.getCurrentDate());
            if(newUtilitysubscription.getConfigurationData() == null){
                Set<String> discrimintaorNames = new HashSet<String>();
                // This lookup goes through getServiceInstance, while getResourceTypeDiscrimintors
                // uses getInstanceByUUID.
                ServiceInstance serviceInstance = serviceInstanceDao.getServiceInstance(serviceInstanceUuid);
                if(serviceInstance != null){
                 // Only the first service usage type whose name equals the record's usage type
                 // contributes discriminator names; a missing service instance leaves the set
                 // empty.
                 for(ServiceUsageType serviceUsageType  : serviceInstance.getService().getServiceUsageTypes()){
                     if(serviceUsageType != null && serviceUsageType.getUsageTypeName().equals(usageData.getType())){
                         for(ServiceDiscriminator serviceDiscriminator : serviceInstance.getService().getServiceUsageTypeDiscriminator(serviceUsageType)){
                             discrimintaorNames.add(serviceDiscriminator.getDiscriminatorName());
                         }
                         break;
                     }
                 }
                } 
                // Each discriminator the record carries becomes a key with the attribute's value;
                // absent attributes are left out, so with no matches the stored configuration is
                // the string "{}".
                JSONObject configurationDatas = new JSONObject();
                if(discrimintaorNames.size() > 0){
                    for(String discriminator : discrimintaorNames){
                        if(usageData.getAttribute(discriminator) != null){
                            configurationDatas.put(discriminator, usageData.getAttribute(discriminator).getValue());
                        }
                    }
                }
                newUtilitysubscription.setConfigurationData(configurationDatas.toString());
            }
            subscriptionService.updateSubscription(newUtilitysubscription);
            // UTILITY_SUBSCRIPTION_CREATION sends only the new id; SUBSCRIPTION_CHANGED reads
            // oldSubscription's id, so that header needs a non-null old subscription.
            if(NotificationHeader.UTILITY_SUBSCRIPTION_CREATION.equals(notificationHeader)){
                context.publishEvent(
                        new PortalEvent(newUtilitysubscription, actorService.getActor(), new UtilitySubscriptionEvent(newUtilitysubscription.getId()))
                );
            }else if(NotificationHeader.SUBSCRIPTION_CHANGED.equals(notificationHeader)){
                context.publishEvent(
                        new PortalEvent(newUtilitysubscription, actorService.getActor(), new SubscriptionChangeEvent(oldSubscription.getId(), newUtilitysubscription.getId()))
                );
            }
        }
    }

    /**
     * Collects the component names from every group of every resource type whose name matches
     * ignoring case; the set removes duplicates across groups. An unknown resource type yields an
     * empty set, which makes the later name-value map empty.
     */
    private Set<String> getResourceTypeDiscrimintors(String resourceTypeName,
                                                     String serviceInstanceUuid) {
        Set<String> componentDiscriminators = new HashSet<String>();
        ServiceInstance serviceInstance = serviceInstanceDao.getInstanceByUUID(serviceInstanceUuid);
        for (ServiceResourceType serviceResourceType : serviceInstance.getService().getServiceResourceTypes()) {
            if (serviceResourceType.getResourceTypeName().equalsIgnoreCase(resourceTypeName)) {
                for (ServiceResourceTypeGroup serviceResourceTypeGroup : serviceResourceType.getServiceResourceGroups()) {
                    for(ServiceResourceTypeGroupComponent serviceResourceTypeGroupComponent : serviceResourceTypeGroup.getServiceResourceGroupComponents()){
                        componentDiscriminators.add(serviceResourceTypeGroupComponent.getResourceComponentName());
                    }
                }
            }
        }
        return componentDiscriminators;
    }

    /**
     * Builds the map passed to the bundle constraint check. For example, names {"cpu","ram"} with
     * a record carrying only cpu=2 give {cpu=2, ram=null}.
     */
    private Map<String, String> getComponentDiscrimintorNameValueMap(UsageData usageData,
                                                                     Set<String> componentDiscriminators) {
        Map<String, String> componentDiscriminatorMap = new HashMap<String, String>();
        for (String componentDiscriminatorName : componentDiscriminators) {
            UsageAttribute ua = usageData.getAttribute(componentDiscriminatorName);
            componentDiscriminatorMap
                            .put(componentDiscriminatorName, ua == null ? null : ua.getValue());
        }
        return componentDiscriminatorMap;
    }

    /**
     * Emptying the cache before a batch makes its discriminator sets come from the current service
     * definitions rather than from an earlier run.
     */
    @Override
    public void preProcess() {
        serviceInstanceComponentDiscriminators.clear();
    }

    /**
     * Emptying it again afterwards means the cached sets do not outlive the batch they were built
     * for.
     */
    @Override
    public void postProcess() {
        serviceInstanceComponentDiscriminators.clear();
    }

}
