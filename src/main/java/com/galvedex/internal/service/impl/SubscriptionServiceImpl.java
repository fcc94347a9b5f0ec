/*
 * Manages the lifecycle of tenant users' subscriptions. It creates them either from a product
 * bundle or from a resource type of a service instance, stores their configuration as JSON,
 * pre-authorizes and activates them with invoices and payments, and provisions or updates their
 * cloud resources through connectors. It also cancels, force-cancels, terminates and expires them.
 * Queries delegate to the subscription DAO with SearchParams for paging and ordering, and on
 * request attach rate card charges, entitlements and utility charges to each result. Many write
 * paths end in updateSubscription, which merges the entity and rewrites its custom fields, and
 * lifecycle changes publish portal events through context. A subscription must be created before
 * its resource is provisioned, and its service instance must resolve to a cloud connector for
 * provisionResource and updateResource to work.
 */
package com.galvedex.internal.service.impl;

import com.pelvaro.cpbm.access.proxy.CustomProxy;

import com.pelvaro.cpbm.core.workflow.model.SubscriptionActivationTransaction;
import com.pelvaro.cpbm.core.workflow.service.BusinessTransactionService;
import com.pelvaro.cpbm.platform.admin.service.ConnectorConfigurationManager;
import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.pelvaro.cpbm.platform.spi.CloudConnector;
import com.pelvaro.cpbm.platform.spi.CloudConnectorFactory;
import com.galvedex.config.BillingPostProcessor;
import com.galvedex.event.PortalEvent;
import com.galvedex.event.SubscriptionActivation;
import com.galvedex.event.SubscriptionCreation;
import com.galvedex.event.SubscriptionTermination;
import com.galvedex.internal.service.EventService;
import com.galvedex.internal.service.InvoiceService;
import com.galvedex.internal.service.PaymentGatewayService;
import com.galvedex.internal.service.SubscriptionService;
import com.galvedex.model.Catalog;
import com.galvedex.model.ChannelRevision;
import com.galvedex.model.CurrencyValue;
import com.galvedex.model.CustomField;
import com.galvedex.model.Entitlement;
import com.galvedex.model.Event;
import com.galvedex.model.Invoice;
import com.galvedex.model.JsonBean;
import com.galvedex.model.ProductBundle;
import com.galvedex.model.ProductBundleRevision;
import com.galvedex.model.ProductCharge;
import com.galvedex.model.RateCardCharge;
import com.galvedex.model.ServiceDiscriminator;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceResourceType;
import com.galvedex.model.ServiceResourceTypeGeneratedUsage;
import com.galvedex.model.ServiceResourceTypeGroup;
import com.galvedex.model.ServiceResourceTypeGroupComponent;
import com.galvedex.model.ServiceResourceTypeProperty;
import com.galvedex.model.Subscription;
import com.galvedex.model.SubscriptionHandle;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.model.billing.PaymentTransaction;
import com.galvedex.model.billing.SalesLedgerRecord;
import com.galvedex.persistence.ServiceInstanceDao;
import com.galvedex.persistence.ServiceResourceTypeDAO;
import com.galvedex.persistence.SubscriptionDAO;
import com.galvedex.persistence.SubscriptionHandleDAO;
import com.galvedex.persistence.billing.AccountStatementDAO;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.service.BeanValidatorService;
import com.galvedex.service.ChannelService;
import com.galvedex.service.CurrencyValueService;
import com.galvedex.service.PreAuthStrategy;
import com.galvedex.service.ProductBundleService;
import com.galvedex.service.ProductService;
import com.galvedex.service.TenantService;
import com.galvedex.service.UserService;
import com.galvedex.service.billing.BillingAdminService;
import com.galvedex.service.exceptions.CloudServiceException;
import com.galvedex.service.exceptions.PaymentGatewayServiceException;
import com.galvedex.service.exceptions.ProvisionReconfigureFailedException;
import com.galvedex.service.exceptions.ProvisionResourceFailedException;
import com.galvedex.service.exceptions.SubscriptionServiceException;
import com.galvedex.service.exceptions.SubscriptionStateChangeFailedException;
import com.galvedex.service.impl.AbstractService;
import com.galvedex.usage.model.BillingPeriodDates;
import com.galvedex.utils.JSONUtils;

import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.BindingResult;

@Service("subscriptionService")
public class SubscriptionServiceImpl extends AbstractService implements
        SubscriptionService {

    private final Logger logger = Logger.getLogger(SubscriptionServiceImpl.class);

    @Autowired
    private SubscriptionDAO              subscriptionDAO;

    @Autowired
    private SubscriptionHandleDAO        subscriptionHandleDAO;

    @Autowired
    private ProductBundleService         productBundleService;

    @Autowired
    private ProductService               productService;

    @Autowired
    private BillingPostProcessor         billingPostProcessor;

    @Autowired
    private PreAuthStrategy              preAuthStrategy;

    @Autowired
    protected CurrencyValueService       currencyValueService;

    @Autowired
    protected EventService               eventService;

    @Autowired
    ConnectorManagementService           connectorManagementService;

    @Autowired
    ConnectorConfigurationManager        connectorConfigurationManager;

    @Autowired
    InvoiceService                       invoiceService;

    @Autowired
    AccountStatementDAO                  accountStatementDAO;

    @Autowired
    private BillingAdminService          billingAdminService;

    @Autowired
    ServiceResourceTypeDAO               serviceResourceTypeDAO;

    @Autowired
    ServiceInstanceDao                   serviceInstanceDao;

    @Autowired
    ChannelService                       channelService;

    @Autowired
    private BusinessTransactionService   businessTransactionService;

    @Autowired
    private TenantService                tenantService;

    @Autowired
    private MessageSource messageSource;

    @Autowired
    private UserService                  userService;
   
   
   

    /**
     * Resource type name that marks a plain service bundle. validateConfigurationData skips
     * property checks for it, and provision makes no connector call for it.
     */
    private String SERVICEBUNDLE         = "__SERVICE__";
    
    @Autowired
    private BeanValidatorService beanValidatorService;
    
    
    /**
     * Asks the payment gateway connector to authorize the amount against the tenant. A null
     * transaction id counts as failure: the subscription is set CANCELED and saved before the
     * exception is thrown. Because preAuthSubscription declares noRollbackFor on
     * CloudServiceException, that cancel stays stored. On success the transaction id and amount
     * are only set on the entity here and are not saved.
     */
    private void _preAuthSubscription(Subscription subscription,
            BigDecimal amount) throws CloudServiceException {

        PaymentGatewayService paymentGatewayService = (PaymentGatewayService) connectorManagementService
                .getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType.PAYMENT_GATEWAY);
        PaymentTransaction paymentTransaction = paymentGatewayService
                .authorize(subscription.getTenant(), amount);

        if (paymentTransaction.getTransactionId() == null) {
            // PreAuth Failed; Cancel the Subscription
            subscription.setState(Subscription.State.CANCELED);
            updateSubscription(subscription);
            throw new CloudServiceException(
                    "PreAuth Failed.");
        } else {
            subscription.setPreAuthTransId(paymentTransaction.getTransactionId());
            subscription.setPreAuthAmount(amount);
        }

    }

    @Override
    @Transactional
    public List<Subscription> getSubscriptions(Tenant tenant) {
        // Delegates with null page and perPage, so no offset is set and SearchParams' default max
        // results applies.
        return getSubscriptions(tenant, null, null);

    }

    /**
     * Page numbers start at 1, and the offset is computed from the max results already set. For
     * example, page 3 with perPage 20 starts at row 40. When perPage is null, the offset uses the
     * default max results of SearchParams, and a page of 0 or null starts at row 0.
     */
    @Transactional
    public List<Subscription> getSubscriptions(Tenant tenant, Integer page,
            Integer perPage) {
        SearchParams params = new SearchParams();
        if (perPage != null)
            params.setMaxResults(perPage);
        if (page != null && page > 0)
            params.setStart((page - 1) * params.getMaxResults());
        params.setOrderBy("createdAt", SearchParams.Order.DESC);
        params.setOrderBy("subscriptionHandles", SearchParams.Order.DESC);
        return subscriptionDAO.findByTenant(tenant,
                params);
    }

    @Transactional
    public Subscription get(String uuid) {

        return subscriptionDAO.findByParam(uuid);
    }

    /**
     * Fills charges, entitlements and utility charges into each given subscription and returns the
     * same list, changed in place. Three caches live for this one call, so subscriptions that
     * share a bundle and an effective start date cost one lookup each. Each subscription's start
     * date begins at the provisional statement's billing period start and is moved by the cached
     * helper below.
     */
    @Transactional
    public List<Subscription> getSubscriptionRateCardEntitlements(
            Tenant tenant, List<Subscription> subscriptions) {
        // The catalog and the provisional statement are read before the list check, so the tenant
        // and its source channel must be present even when the list is null or empty.
        Catalog catalog = tenant.getSourceChannel().getCatalog();
        /*
         * set the rate card entitlement only if the subscription actually has a
         * bundle.
         */
        AccountStatement accountStatement = billingAdminService
                .getOrCreateProvisionalAccountStatement(tenant);
        Date serviceStartDate = accountStatement.getBillingPeriodStartDate();

        Map<String, List<RateCardCharge>> rateCardChargesCache = new HashMap<String, List<RateCardCharge>>();
        Map<String, List<Entitlement>> entitlementsCache = new HashMap<String, List<Entitlement>>();
        Map<String, List<ProductCharge>> productChargeCache = new HashMap<String, List<ProductCharge>>();
        if (subscriptions != null && subscriptions.size() > 0) {
            for (Subscription subscription : subscriptions) {
                setSubscriptionRateCardEntitlements(subscription, catalog,
                        serviceStartDate, tenant.getCurrency(),
                        rateCardChargesCache, entitlementsCache,
                        productChargeCache);
            }
        }
        return subscriptions;

    }

    /**
     * described in {@see SubscriptionService}
     * 
     * @return list of servies matching input criteria
     */
    @Transactional
    public List<Subscription> list(Subscription.State state,
            String tenantUuid, String userUuid, String productBundleId,
            int page, int perPage, String orderBy, boolean isAscending) {
        // Starts from subscriptions that have a service instance, and buidCriteria appends
        // filters. That method fills the parameters map in step with the query text, so every
        // named parameter it adds has a value.
        Map<String, Object> parameters = new HashMap<String, Object>();
        SearchParams params = new SearchParams();
        String query = " FROM Subscription s WHERE s.serviceInstance is NOT NULL ";
        query = buidCriteria(state, tenantUuid, userUuid, productBundleId,
                parameters, query);
        // set pagination
        if ((page >= 1) && (perPage >= 1)) {
            // Paging applies only when page and perPage are both at least 1; page 2 with 25 per
            // page gives offset 25. Otherwise neither start nor max is set.
            int offset = (page - 1) * perPage;
            params.setStart(offset);
            params.setMaxResults(perPage);
        }

        // set order by and ascending/descending
        String sortColumn = "id";
        // A null or empty orderBy falls back to id, and any other value is passed to SearchParams
        // as given.
        if ((orderBy != null) && !"".equals(orderBy)) {
            sortColumn = orderBy;
        }
        SearchParams.Order order;
        if (isAscending) {
            order = SearchParams.Order.ASC;
        } else {
            order = SearchParams.Order.DESC;
        }
        params.setOrderBy(sortColumn, order);
        // execute
        return subscriptionDAO.findByQuery(query, parameters, params);
    }

    /**
     * Uses the same criteria as list, so the two agree for the same filters. Paging and ordering
     * do not apply to a count.
     */
    @Transactional(readOnly = true)
    public int count(Subscription.State state, String tenantUuid,
            String userUuid, String productBundleId) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        String query = "SELECT COUNT(*) FROM Subscription s WHERE s.serviceInstance is NOT NULL ";
        query = buidCriteria(state, tenantUuid, userUuid, productBundleId,
                parameters, query);
        // execute
        return (int) subscriptionDAO.findCountByQuery(query, parameters);
    }

    /**
     * builds the HQL query criteria based on parameters available
     * 
     * @param state state of service type
     * @param tenantUuid uuid of tenant
     * @param userUuid uuid of user
     * @param productBundleId id of product bundle
     * @param parameters an empty map
     * @param query the HQL query
     * @return the HQL query criteria
     */
    private String buidCriteria(Subscription.State state, String tenantUuid,
            String userUuid, String productBundleId,
            Map<String, Object> parameters, String query) {
        // Each clause is appended with a leading AND to a query that already has a WHERE, so any
        // combination of filters joins cleanly.
        if (state != null) {
            parameters.put("state", state);
            query += " AND s.state = :state";
        }
        if (StringUtils.isNotBlank(tenantUuid)) {
            parameters.put("tenantUuid", tenantUuid);
            query += " AND s.tenant.uuid= :tenantUuid";
        }
        // Unless the actor is the root system user, results are narrowed by who is asking. A
        // tenant owner sees only its tenant's subscriptions, and any other actor sees only its
        // own. These clauses are ANDed with the caller's tenantUuid and userUuid filters, so
        // asking for another tenant returns no rows rather than a wider set. The actor and its
        // tenant must be present here.
        if (!actorService.getActor().equals(
                userService.getSystemUser(UserService.Handle.ROOT))) {
            if (actorService.getActor().equals(
                    actorService.getActor().getTenant().getOwner())) {
                parameters.put("actorTenantUuid", actorService.getActor()
                        .getTenant().getParam());
                query += " AND s.tenant.uuid= :actorTenantUuid";
            } else {
                parameters.put("actorUserUuid", actorService.getActor().getParam());
                query += " AND s.user.uuid= :actorUserUuid";
            }
        }
        if (StringUtils.isNotBlank(userUuid)) {
            parameters.put("userUuid", userUuid);
            query += " AND s.user.uuid= :userUuid";
        }
        if (StringUtils.isNotBlank(productBundleId)) {
            // productBundleId must parse as a long; a non-numeric id throws NumberFormatException
            // before any query runs.
            parameters.put("productBundleId", Long.parseLong(productBundleId));
            query += " AND s.productBundle.id= :productBundleId";
        }
        return query;
    }

    @Override
    @Transactional
    public List<Subscription> getSubscriptions(User user, Integer page,
            Integer perPage) {
        // Pages the same way as the tenant variant, starting from 1 and based on the current max
        // results, but orders only by creation date, newest first.
        SearchParams params = new SearchParams();
        if (perPage != null)
            params.setMaxResults(perPage);
        if (page != null && page > 0)
            params.setStart((page - 1) * params.getMaxResults());
        params.setOrderBy("createdAt", SearchParams.Order.DESC);
        return subscriptionDAO.findByUser(user,
                params);
    }

    @Override
    @Transactional
    public void updateSubscription(Subscription subscription) {
        // Wraps the entity in the access-layer proxy with CustomProxy and saves it with no
        // BindingResult. Bean validation is therefore skipped, and the merge and custom field
        // update always run.
        com.pelvaro.cpbm.access.Subscription proxySubscription = (com.pelvaro.cpbm.access.Subscription) CustomProxy
                .newInstance(subscription);
        updateSubscription(proxySubscription, null);
    }
    
    @Override
    @Transactional
    public void terminateSubscription(Subscription subscription, boolean destroyResource) {

        // Ends a subscription in this order: it optionally destroys the resource, cancels the
        // renewal invoice of an active bundle subscription, marks the subscription EXPIRED with
        // the current time as termination date and saves it. It then publishes a termination
        // event, terminates its business transaction and records an informational event for its
        // user.
        logger.debug("### in terminateSubscription , Event : SUBSCRIPTIONTERMINATION uuid "
                + subscription.getUuid());

        // The provisional statement is fetched whatever the state, even when no invoice is
        // cancelled.
        AccountStatement provisionalAccountStatement = billingAdminService
                .getOrCreateProvisionalAccountStatement(subscription.getTenant());

        // Send a Blocking Event to Connector for Resource Deletion
        if (subscription.getResourceType() != null && destroyResource){
            CloudConnector cloudService = null;

            // The resource is destroyed only when the service instance resolves to a connector and
            // a handle is active. Otherwise the resource is left as it is, but the subscription
            // still expires below. destroy runs before any state change, so an exception from it
            // leaves the subscription unchanged.
            cloudService = (CloudConnector) connectorManagementService.getServiceInstance(subscription.getServiceInstance().getUuid());
            if(cloudService != null && subscription.getActiveHandle() != null) {
                cloudService.getSubscriptionLifecycleHandler().destroy(subscription);
            }
            
            
        }

        // The state is read before it is overwritten with EXPIRED, so only a subscription that was
        // ACTIVE at call time and has a bundle gets its renewal invoice cancelled.
        if (subscription.getState().equals(Subscription.State.ACTIVE))
            if (subscription.getProductBundle() != null) {
                invoiceService.cancelRenewalInvoice(subscription,
                        provisionalAccountStatement);
            }

        subscription.setState(Subscription.State.EXPIRED);
        subscription.setTerminationDate(Calendar.getInstance().getTime());
        updateSubscription(subscription);
        context.publishEvent(new PortalEvent(subscription,actorService.getActor(),new SubscriptionTermination(subscription.getId())));        

        // The event uses the message key with the subscription owner's username as its argument,
        // and it is addressed to that user.
        String message = "subscription.terminated";
        User user = subscription.getUser();
        String messageArguments = user.getUsername();
        businessTransactionService.terminate(subscription);

        Event alert = new Event(new Date(), message, messageArguments, user,
                Event.Source.PORTAL, Event.Scope.USER, Event.Category.ACCOUNT,
                Event.Severity.INFORMATION, true);

        eventService.createEvent(alert, false);

    }

    /**
     * Locate the subscription by its param
     */
    @Transactional
    public Subscription locateSubscriptionByParam(String param, boolean withCharges) {

        // With withCharges, the single-subscription form of setSubscriptionRateCardEntitlements
        // runs without paging. That form keeps every entitlement and skips NEW or CANCELED
        // subscriptions.
        Subscription subscription = subscriptionDAO.findByParam(param);
        if (withCharges) {
            setSubscriptionRateCardEntitlements(subscription, null, null);
        }
        return subscription;
    }


    @Override
    @Transactional
    public Subscription locateSubscriptionByResourceHandle(
            String resourceHandle, String serviceInstanceUuid,
            String resourceTypeName) {

        // Finds the handle by resource handle, service instance uuid and resource type name. Its
        // subscription is returned only if that resource handle is on the subscription's newest
        // handle, where newest means highest id. For example, with handles 4 and 7 and a lookup
        // matching only handle 4, the result is null because a later handle exists.
        SubscriptionHandle subscriptionHandle = subscriptionHandleDAO
                .findByParam(resourceHandle, serviceInstanceUuid,
                        resourceTypeName);
        Subscription subscription = null;
        if (subscriptionHandle != null) {
            subscription = subscriptionHandle.getSubscription();
            // check if then handle returned is the most recently created one
            SubscriptionHandle lastSubscriptionHandle = null;
            for (SubscriptionHandle handle : subscription
                    .getSubscriptionHandles()) {
                if (lastSubscriptionHandle == null
                        || lastSubscriptionHandle.getId() < handle.getId()) {
                    lastSubscriptionHandle = handle;
                }
            }
            if (!lastSubscriptionHandle.getResourceHandle().equals(resourceHandle)) {
                subscription = null;
            }
        }

        return subscription;

    }

    /**
     * It gets the subscription details by id
     */
    @Transactional
    public Subscription locateSubscriptionById(Long Id) {
        // Loads by primary key and fills the subscription's custom fields before returning it.
        Subscription subscription = subscriptionDAO.find(Id);
        customFieldService.populateCustomFields(subscription);
        return subscription;
    }

    @Override
    public List<Subscription> getBillableSubscriptions(User user,
            Date theInvoiceDate, Date prevInvoiceDay) {
        // The DAO selects by the invoice date and the previous invoice day; results are newest
        // first.
        SearchParams params = new SearchParams();
        params.setOrderBy("createdAt", SearchParams.Order.DESC);
        List<Subscription> subscriptions = subscriptionDAO
                .findBillableSubscriptionsByUser(user, params, theInvoiceDate,
                        prevInvoiceDay);
        return subscriptions;
    }

    @Override
    @Transactional
    public List<Subscription> getBillableSubscriptions(Tenant tenant,
            Date theInvoiceDate, Date prevInvoiceDay) {
        // Same selection as the user variant, scoped to every subscription of the tenant.
        SearchParams params = new SearchParams();
        params.setOrderBy("createdAt", SearchParams.Order.DESC);
        List<Subscription> subscriptions = subscriptionDAO
                .findBillableSubscriptionsByTenant(tenant, params,
                        theInvoiceDate, prevInvoiceDay);
        return subscriptions;
    }

    public int getCountByUser(User user) {
        // Counts every subscription of the user, whatever its state or service instance.
        Map<String, Object> parameters = new HashMap<String, Object>();
        String query = "select count(*) from Subscription where user_id=:userId";
        parameters.put("userId", Long.toString(user.getId()));
        return (int) subscriptionDAO.findCountByQuery(query, parameters);
    }

    public int getCountByTenant(Tenant tenant) {
        // Counts every subscription of the tenant, whatever its state.
        Map<String, Object> parameters = new HashMap<String, Object>();
        String query = "select count(id) from Subscription where tenant_id=:tenantId";
        parameters.put("tenantId", Long.toString(tenant.getId()));
        return (int) subscriptionDAO.findCountByQuery(query, parameters);
    }

    public int getCountByState(Tenant tenant, User user,
            ServiceInstance serviceInstance, Subscription.State state) {
        // The state is always part of the filter. Each non-null tenant, user or service instance
        // adds an AND clause, so with all three null this counts every subscription in that state.
        Map<String, Object> parameters = new HashMap<String, Object>();
        String query = "select count(id) from Subscription where state=:state";
        parameters.put("state", state);
        if (tenant != null) {
            query += " AND tenant_id=:tenantId";
            parameters.put("tenantId", Long.toString(tenant.getId()));
        }
        if (user != null) {
            query += " AND user_id=:userId";
            parameters.put("userId", Long.toString(user.getId()));
        }
        if (serviceInstance != null) {
            query += " AND service_instance_id=:service_instance_id";
            parameters.put("service_instance_id",
                    Long.toString(serviceInstance.getId()));
        }
        return (int) subscriptionDAO.findCountByQuery(query, parameters);
    }

    /**
     * Single-subscription form used by locateSubscriptionByParam. Unlike the cached form, it skips
     * NEW and CANCELED subscriptions, takes entitlements from a channel revision rather than the
     * bundle revision, and can page the entitlements.
     */
    private void setSubscriptionRateCardEntitlements(Subscription subscription,
            Integer page, Integer perPage) {

        /*
         * Set Charges and Entitlements only for those subscriptions which are
         * neither NEW nor CANCELED and have a Product Bundle
         */

        if (subscription.getState().equals(Subscription.State.NEW)
                || subscription.getState().equals(Subscription.State.CANCELED)
                || subscription.getProductBundle() == null) {
            return;
        }
        Tenant tenant = subscription.getTenant();
        Catalog catalog = tenant.getSourceChannel().getCatalog();

        AccountStatement accountStatement = billingAdminService
                .getOrCreateProvisionalAccountStatement(tenant);
        // The start date is the later of the billing period start and the activation date. For
        // example, a period starting on the 1st with activation on the 10th prices from the 10th.
        // The activation date must be set here.
        Date serviceStartDate = accountStatement.getBillingPeriodStartDate();
        // Set the recurring charges based on the activation date, not to the
        // billing start date.
        if (subscription.getActivationDate().after(serviceStartDate)) {
            serviceStartDate = subscription.getActivationDate();
        }

        /*
         * Set the recurring and non recurring charges for a subscription on the
         * line item from the rate card effective from billing start date or
         * activation date.
         */
        List<RateCardCharge> rateCardChargesList = productBundleService
                .findProductBundleCharge(catalog,
                        subscription.getProductBundle(), subscription
                                .getTenant().getCurrency(), serviceStartDate);

        // Each charge is routed by its rate card component's recurring flag to the recurring or
        // the non-recurring setter.
        for (RateCardCharge charge : rateCardChargesList) {

            if (charge.getRateCardComponent().isRecurring()) {
                subscription.setRecurringCharge(charge);

            } else {
                subscription.setNonRecurringCharge(charge);
            }
        }

        // Set effective Entitlements based on the activation Date.

        accountStatement = billingAdminService
                .getOrCreateProvisionalAccountStatement(tenant);

        // The channel revision is taken at the activation date only when activation falls strictly
        // inside the current billing period, and at the current time otherwise. Activation exactly
        // on a period start or end therefore uses the current-time revision.
        ChannelRevision channelRevision = null;
        if (subscription != null
                && subscription.getActivationDate().before(
                        accountStatement.getBillingPeriodEndDate())
                && subscription.getActivationDate().after(
                        accountStatement.getBillingPeriodStartDate())) {
            channelRevision = channelService
                    .getChannelRevision(tenant.getSourceChannel(),
                            subscription.getActivationDate(), true);
        } else {
            channelRevision = channelService.getChannelRevision(
                    tenant.getSourceChannel(), new Date(), true);
        }

        // The revision's bundle map is looked up with the subscription's own bundle.
        List<Entitlement> entitlementList = channelRevision
                .getProductBundleRevisionsMap()
                .get(subscription.getProductBundle()).getEntitlements();

        List<Entitlement> entitlements = null;
        if (page != null && page > 0 && perPage > 0) {
            entitlements = new ArrayList<Entitlement>(entitlementList).subList(
                    (page - 1) * perPage, page * perPage - 1);
        } else {
            // Without paging, the whole list is copied, so the subscription holds its own list
            // rather than the revision's.
            entitlements = new ArrayList<Entitlement>(entitlementList);
        }

        subscription.setEffectiveEntitlements(entitlements);
        // set utility charges

        subscription.setUtilityCharges(productService
                .getEffectiveProductUtilityCharges(catalog,
                        tenant.getCurrency(), serviceStartDate));
    }

    /**
     * Parses comma-separated name=value pairs, so "cpu=2,ram=4" gives {cpu=2, ram=4}. Any pair
     * that does not split into exactly two parts is dropped, such as "a", "a=", "=x" or "a=b=c". A
     * repeated name keeps its last value, values cannot contain commas, and blank input gives an
     * empty map.
     */
    private static Map<String, String> createStringMap(String input) {        
        Map<String, String> stringMap = new HashMap<String, String>();
        if (StringUtils.isBlank(input)) {
            return stringMap;
        }
        StringTokenizer mainStringTokenizer = new StringTokenizer(input, ",");
        while (mainStringTokenizer.hasMoreTokens()) {
            StringTokenizer innerStringTokenizer = new StringTokenizer(
                    mainStringTokenizer.nextToken(), "=");
            if(innerStringTokenizer.countTokens() != 2) continue;
            stringMap.put(innerStringTokenizer.nextToken(),
                    innerStringTokenizer.nextToken());

        }
        return stringMap;
    }

    /**
     * Parses configurationData as a JSON object and overlays the filter entries, then the context
     * entries. A context key therefore wins over the same key from filters or from the original
     * data. For example, {"a":1} with filters b=2 and context a=3 gives a and b as the strings "3"
     * and "2". The data must be JSON object text, because the cast fails for an array.
     */
    private String getConfigurationJsonString(Map<String, String> filterMap,
            Map<String, String> contextMap, String configurationData) {
        JSONObject jsonObject = (JSONObject) JSONSerializer
                .toJSON(configurationData);
        for (String key : filterMap.keySet()) {
            jsonObject.put(key, filterMap.get(key));
        }
        for (String key : contextMap.keySet()) {
            jsonObject.put(key, contextMap.get(key));
        }
        return jsonObject.toString();
        
    }
    
    @Transactional
    public Map<String, String> deployVm(Tenant currentTenant, String tenantParam, String productBundleId,
             boolean isProvision, String configurationData,
             String serviceInstaceUuid, String resourceType, String filters,
             String context, String subscriptionId, String newSubscriptionId) {
        
      return null;
        
    }
    
    

    @Override
    @Transactional
    public Subscription createSubscription(User user,
            ProductBundle productBundle, String serviceInstanceUuid,
            String resourceTypeName, boolean isProvisioned, boolean enableWorkflow,
            com.pelvaro.cpbm.access.Subscription proxySubscription) {
        // Core creation path that the other overloads call. It reuses the proxy's entity when one
        // is given, so fields already set on it, such as configuration data, are kept.
        Subscription subscription = null;
        if (proxySubscription != null) {            
            subscription = proxySubscription.getObject();
        } else {
            subscription = new Subscription();
        }
        subscription.setTenant(user.getTenant());
        subscription.setUser(user);
        subscription.setCreatedBy(actorService.getActor());
        subscription.setUpdatedBy(actorService.getActor());
        // either product bundle or service instance OR resourceTypeNale should be null depending on
        // whether its productbundle subscription or configuration subscription
        if (productBundle == null) {
            
            // With no bundle, this is a configuration subscription. The service instance must
            // exist, and the resource type is the first of its service's types whose name matches
            // resourceTypeName ignoring case.
            ServiceInstance serviceInstance = serviceInstanceDao
                    .getServiceInstance(serviceInstanceUuid);
            ServiceResourceType resourceType = null;
            if (serviceInstance == null)
                throw new SubscriptionServiceException(
                        "There is no Service Instance with uuid:"
                                + serviceInstanceUuid);
            for (ServiceResourceType serviceResourceType : serviceInstance
                    .getService().getServiceResourceTypes()) {
                if (serviceResourceType.getResourceTypeName()
                        .equalsIgnoreCase(resourceTypeName)) {
                    resourceType = serviceResourceType;
                    break;
                }
            }

            if (resourceType == null)
                throw new SubscriptionServiceException(
                        "There is no ResourceTypeName:" + resourceTypeName
                                + " for Service instanceUuid:"
                                + serviceInstanceUuid);
            subscription.setServiceInstance(serviceInstance);
            subscription.setResourceType(resourceType);
            subscription.setProductBundle(null);
        } else {
            // With a bundle, the service instance and resource type come from the bundle. The
            // constraint check throws before the save below, so a rejected bundle stores nothing.
            subscription.setProductBundle(productBundle);
            subscription.setServiceInstance(productBundle
                    .getServiceInstanceId());
            subscription.setResourceType(productBundle.getResourceType());
            if (!productBundleService.validateBundleBusinessConstraints(
                    productBundle, user.getTenant(), user, productBundle.getResourceType()))
                throw new SubscriptionServiceException("The bundle:"
                        + productBundle.getName()
                        + " is not available due to business constraints");
        }
        // Without a resource type there is nothing to provision, so the flag passed to the
        // workflow is forced to false.
        if (subscription.getResourceType() == null)
            isProvisioned = false;
        logger.debug("###  Generating SUBSCRIPTIONCREATION event");
        // The returned instance is kept because it carries the id that the creation event and the
        // custom fields rely on.
        subscription = subscriptionDAO.save(subscription);
        context.publishEvent(new PortalEvent(subscription, actorService.getActor(),
                new SubscriptionCreation(subscription.getId())));

        // To update Custom Fields
        for (Map.Entry<String, CustomField> entry : subscription.getCustomFieldInfo().entrySet()) {
            // Each custom field is pointed at the saved subscription before they are all written
            // in one call.
            entry.getValue().setCustomizable(subscription);
        }
        customFieldService.updateOrCreateCustomField(subscription.getCustomFieldInfo());
        if (enableWorkflow) {
           logger.debug("Triggering a transaction for subscription creation..");
            // The workflow receives the NEW to ACTIVE transition and the provisioning flag;
            // nothing is triggered without enableWorkflow.
            SubscriptionActivationTransaction subscriptionActivationTransaction = new SubscriptionActivationTransaction(
                    subscription, Subscription.State.NEW, Subscription.State.ACTIVE, isProvisioned);
            businessTransactionService.trigger(subscriptionActivationTransaction);
            logger.debug("Transaction triggered successfully for subscription creation..");
        }
        return subscription;
    }

    /**
     * {@inheritDoc}
     * <p/>
     * This has no effect if the account type of the target tenant does not
     * require preauth or if the computed preauth amount is not positive.
     *
     */
    @Transactional(noRollbackFor = { PaymentGatewayServiceException.class, CloudServiceException.class })
    public void preAuthSubscription(Subscription subscription) {
        Tenant tenant = subscription.getTenant();
        // Stays zero when the tenant's account type needs no preauth, so nothing is authorized.
        BigDecimal subscriptionPreAuthAmount = new BigDecimal(0);
        if (tenant.getAccountType().isPreAuthRequired()) {
            // Bundle subscriptions preauthorize their bundle charges, and configuration-only ones
            // preauthorize utility charges.
            if (subscription.getProductBundle() != null)
                subscriptionPreAuthAmount = preAuthStrategy
                        .preAuthChargesForSubscription(subscription);
            else
                subscriptionPreAuthAmount = preAuthStrategy
                        .preAuthChargesForUtility(subscription);
            // Scaled to the tenant currency before the positive check, so the amount authorized
            // and stored is the scaled one.
            subscriptionPreAuthAmount = billingPostProcessor
                    .setScaleByCurrency(subscriptionPreAuthAmount,
                            tenant.getCurrency());
            if (subscriptionPreAuthAmount.compareTo(BigDecimal.ZERO) > 0)
                _preAuthSubscription(subscription, subscriptionPreAuthAmount);
        }
    }

    /**
     * It creates a resource for a subscription, by making calls to provider
     * connector
     */
    @Transactional
    public String provisionResource(Subscription subscription)
            throws ProvisionResourceFailedException {

        // The connector is resolved from the subscription's service instance uuid. The resource
        // handle is read from the active handle after provisioning and merging, so the lifecycle
        // handler's provision must leave an active handle on the subscription.
        CloudConnector cloudConnector = (CloudConnector) connectorManagementService
                .getServiceInstance(subscription.getServiceInstance().getUuid());

        try {
            cloudConnector.getSubscriptionLifecycleHandler().provision(
                    subscription);

        } catch (Throwable e) {
            // Any Throwable, errors included, is wrapped with the subscription id, and nothing is
            // merged on that path.
            throw new ProvisionResourceFailedException(
                    "Got Exception while provisioning a resource for subscription : "
                            + subscription.getId() + " ", e);
        }
        subscriptionDAO.merge(subscription);
        return subscription.getActiveHandle().getResourceHandle();

    }


	

    private void setSubscriptionRateCardEntitlements(Subscription subscription,
            Catalog catalog, Date serviceStartDate,
            CurrencyValue currencyValue,
            Map<String, List<RateCardCharge>> rateCardChargesCache,
            Map<String, List<Entitlement>> entitlementsCache,
            Map<String, List<ProductCharge>> productChargesCache) {

        // Cached form used by getSubscriptionRateCardEntitlements. Charges and entitlements are
        // keyed by "bundleId:startMillis", and utility charges by the start millis alone because
        // they do not depend on the bundle. Unlike the single form, it does not skip NEW or
        // CANCELED subscriptions, and it takes entitlements from the bundle revision for the
        // user's source channel.
        if (subscription.getProductBundle() == null) {
            return;
        }

        // A subscription without an activation date is priced as of now; otherwise the later of
        // the given start and the activation date is used. For example, bundle 12 with start 1000
        // ms and activation 5000 ms gives key "12:5000".
        if (subscription.getActivationDate() == null) {
            serviceStartDate = new Date();
        } else if (subscription.getActivationDate().after(serviceStartDate)) {

            serviceStartDate = subscription.getActivationDate();
        }

        String cacheKey = subscription.getProductBundle().getId() + ":"
                + serviceStartDate.getTime();

        List<RateCardCharge> rateCardChargesList = rateCardChargesCache
                .get(cacheKey);

        // containsKey is checked rather than a null value, so a lookup that returned null is
        // cached and not repeated.
        if (!rateCardChargesCache.containsKey(cacheKey)) {
            rateCardChargesList = productBundleService.findProductBundleCharge(
                    catalog, subscription.getProductBundle(), currencyValue,
                    serviceStartDate);
            rateCardChargesCache.put(cacheKey, rateCardChargesList);
        }

        for (RateCardCharge charge : rateCardChargesList) {
            if (charge.getRateCardComponent().isRecurring()) {
                subscription.setRecurringCharge(charge);
            } else {
                subscription.setNonRecurringCharge(charge);
            }
        }
        // set entitlements
        List<Entitlement> entitlements = entitlementsCache.get(cacheKey);
        // A null bundle revision is not cached, so that lookup repeats for the same key. The
        // subscription's effective entitlements are then left as they were, because they are set
        // only when a list was found.
        if (!entitlementsCache.containsKey(cacheKey)) {
            ProductBundleRevision productBundleRevision = productBundleService
                    .getProductBundleRevision(subscription.getProductBundle(),
                            serviceStartDate, subscription.getUser()
                                    .getSourceChannel());
            if (productBundleRevision != null) {
                entitlements = productBundleRevision.getEntitlements();
                entitlementsCache.put(cacheKey, entitlements);

            }
        }

        if (entitlements != null) {
            subscription.setEffectiveEntitlements(new ArrayList<Entitlement>(
                    entitlements));
        }

        // set utility charges
        List<ProductCharge> productCharges = productChargesCache
                .get(String.valueOf(serviceStartDate.getTime()));
        // Keyed by the start millis only, so every bundle priced from the same moment shares one
        // utility charge list.
        if (!productChargesCache.containsKey(String.valueOf(serviceStartDate
                .getTime()))) {
            productCharges = productService
                    .getEffectiveProductUtilityCharges(catalog, currencyValue,
                            serviceStartDate);
            productChargesCache.put(String.valueOf(serviceStartDate.getTime()),
                    productCharges);
        }

        subscription.setUtilityCharges(productCharges);
    }

    public String getResourceType(String serviceUuid, String usageTypeName) {
        // Returns the name of the first resource type of the service that generates the usage
        // type, scanning types and their generated usages in list order. Usage names are compared
        // exactly, including case, and null means no type matched.
        com.galvedex.model.Service service = connectorConfigurationManager.getService(serviceUuid);
        List<ServiceResourceType> serviceResourceTypes = service
                .getServiceResourceTypes();
        for (ServiceResourceType serResourceType : serviceResourceTypes) {
            List<ServiceResourceTypeGeneratedUsage> serResourceTypeGeneratedUsages = serResourceType
                    .getServiceResourceGenerate();
            for (ServiceResourceTypeGeneratedUsage serResourceTypeGeneratedUsage : serResourceTypeGeneratedUsages) {
                String utName = serResourceTypeGeneratedUsage
                        .getUsageTypeName();
                if (utName.equals(usageTypeName))
                    return serResourceType.getResourceTypeName();
            }
        }
        return null;
    }

    @Override
    @Transactional
    public boolean activateSubscription(Subscription subscription) {

        // Posts the bundle invoice and, for instant-pay accounts, collects it, then returns
        // whether activation may go ahead. The subscription's state is not changed here. A
        // configuration-only subscription, or a bundle that yields no invoice, returns true.
        logger.debug("### Entering activate subscription call");
        AccountStatement provisionalAccountStatement = billingAdminService
                .getOrCreateProvisionalAccountStatement(subscription
                        .getTenant());
        Invoice subscriptionInvoice = null;
        boolean isActivate = true;
        if (subscription.getProductBundle() != null)
            subscriptionInvoice = invoiceService.generateSubscriptionInvoice(
                    subscription, provisionalAccountStatement);
        if (subscriptionInvoice != null) {
            // The invoice is posted against the provisional statement with the invoice's own
            // service start date.
            billingAdminService.postInvoice(subscription.getTenant(),
                    subscriptionInvoice, provisionalAccountStatement,
		    subscriptionInvoice.getServiceStartDate(),
                    "Activating the new Subscription");

            if (subscription.getTenant().getAccountType()
                    .isInstantpayRequired()) {
                // A preauth hold is released before the full invoice amount is charged, so the
                // tenant is not held and charged for the same subscription.
                if (subscription.getPreAuthTransId() != null) {
                    PaymentGatewayService paymentGatewayService = (PaymentGatewayService) connectorManagementService
                            .getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType.PAYMENT_GATEWAY);
                    paymentGatewayService.cancelAuthorization(
                            subscription.getTenant(),
                            subscription.getPreAuthTransId(),
                            subscription.getPreAuthAmount());
                }

                SalesLedgerRecord slr = billingAdminService.addPaymentOrCredit(
                        subscription.getTenant(),
                        subscriptionInvoice.getAmount(), SalesLedgerRecord.Type.AUTO,
                        "Initial payment for subscription",
                        subscriptionInvoice.getId());

                // A null ledger record, or a payment transaction that is not COMPLETED, counts as
                // failure. A record without any payment transaction counts as paid.
                if (slr == null
                        || (slr.getPaymentTransaction() != null && !slr
                                .getPaymentTransaction().getState()
                                .equals(PaymentTransaction.State.COMPLETED))) {
                    // On failure, the invoice is cancelled only for a NEW bundle subscription;
                    // others keep it.
                    isActivate = false;

                    // Payment failed; cancel the invoice of the new subscription
                    if (subscription.getState().equals(
                            Subscription.State.NEW)
                            && subscription.getProductBundle() != null)
                        invoiceService.cancelRenewalInvoice(subscription,
                                provisionalAccountStatement);

                }

            }
        }
        if (isActivate) {
            context.publishEvent(new PortalEvent(subscription,actorService.getActor(),
                    new SubscriptionActivation(subscription.getId())));

        }
        // The statement is saved whether activation succeeds or not, and the activation event is
        // published only on success.
        accountStatementDAO.save(provisionalAccountStatement);

        logger.debug("### Exiting activate subscription call");
        return isActivate;
    }

    @Override
    public List<Subscription> getSubscriptionsDueForRenewal(Tenant tenant, BillingPeriodDates billingPeriodDates,
            int page, int perPage) {
        // Pages from 1 without a guard, so page 3 with 50 per page starts at row 100.
        SearchParams searchParams = new SearchParams().setStart((page - 1) * perPage)
                .setMaxResults(perPage);
        return subscriptionDAO.getSubscriptionsDueForRenewal(tenant, billingPeriodDates, searchParams);

    }

    @Override
    @Transactional
    public List<Subscription> findAllSubscriptionsByState(Tenant tenant, User user, ServiceInstance serviceInstance,
            ProductBundle productBundle, int page, int perPage, Subscription.State state) {
        SearchParams searchParams = new SearchParams();
        // Paging applies only when page and perPage are both at least 1; otherwise the DAO is
        // given an empty SearchParams.
        if ((page >= 1) && (perPage >= 1)) {
            int offset = (page - 1) * perPage;
            searchParams.setStart(offset);
            searchParams.setMaxResults(perPage);
        }
        return subscriptionDAO.getSubscriptionsByState(tenant, user, productBundle, searchParams, serviceInstance,
                state, null);
    }

    @Transactional
    public boolean isCurrentSubscriptionValid(Subscription currentSubscription,
            ProductBundle productBundle) {
        
        
        // A null subscription is never valid; any other is wrapped in the proxy and checked
        // without bean validation.
        if (currentSubscription == null)
            return false;   
        com.pelvaro.cpbm.access.Subscription proxySubscription = (com.pelvaro.cpbm.access.Subscription) CustomProxy
                .newInstance(currentSubscription);
        return isCurrentSubscriptionValid(proxySubscription, productBundle, null);
    }

    @Transactional
    public String updateResource(Subscription subscription) throws ProvisionResourceFailedException {

        // When the subscription derives from one with an active handle, the resource moves to it.
        // A new handle carrying the old resource handle, service instance uuid and resource type
        // name is added here. The old handle is then deactivated now, attributed to the old
        // subscription's creator, and merged before the connector is called.
        if (subscription.getDerivedFrom() != null && subscription.getDerivedFrom().getActiveHandle() != null) {

            Subscription oldSubscription = subscription.getDerivedFrom();
            SubscriptionHandle newSubscriptionHandle = new SubscriptionHandle(
                    subscription, subscription.getDerivedFrom().getActiveHandle().getResourceHandle(),
                    oldSubscription.getServiceInstance().getUuid(), oldSubscription.getResourceType().getResourceTypeName(),
                    oldSubscription.getCreatedBy());
            subscription.addHandle(newSubscriptionHandle);
            oldSubscription.getActiveHandle().setDeactivatedAt(new Date());
            oldSubscription.getActiveHandle().setDeactivatedBy(
                    oldSubscription.getCreatedBy());
            oldSubscription.getActiveHandle().setActive(false);
            subscriptionDAO.merge(subscription);
        }

        // The connector's update then runs on this subscription, and the returned value is the
        // resource handle of the subscription's active handle after the final merge.
        CloudConnector cloudConnector = (CloudConnector) connectorManagementService
                .getServiceInstance(subscription.getServiceInstance().getUuid());

        try {
            cloudConnector.getSubscriptionLifecycleHandler().update(
                    subscription);

        } catch (Throwable e) {
            // Any Throwable, errors included, is wrapped with the subscription id, and the final
            // merge is skipped.
            throw new ProvisionResourceFailedException(
                    "Got Exception while updating a resource for the subscription : "
                            + subscription.getId() + " ", e);
        }

        subscriptionDAO.merge(subscription);
        return subscription.getActiveHandle().getResourceHandle();

    }
    
    @Transactional
    public void cancelSubscription(Subscription subscription)
            throws SubscriptionStateChangeFailedException {
        // Refreshing first reloads the stored state, so the check uses the database value rather
        // than unsaved changes.
        subscriptionDAO.refresh(subscription);
        if (Subscription.State.NEW != subscription.getState()) {
            // Only a NEW subscription can be cancelled; an ACTIVE one, for example, throws with
            // "...from ACTIVE". No termination date is set, unlike in forceCancelSubscription.
            throw new SubscriptionStateChangeFailedException(
                    "Cannot change the subscription state to CANCEL from "
                            + subscription.getState());
        }
        subscription.setState(Subscription.State.CANCELED);
        subscriptionDAO.save(subscription);
        
    }

    
    @Transactional    
    public void terminate(String uuid, boolean destroyResource) {
        // Looks the subscription up by uuid and runs the full termination.
        Subscription subscription = get(uuid);
        terminateSubscription(subscription, destroyResource);
        
    }

    
    private Map<String, String> validateConfigurationData(String resourceType,
            String serviceInstanceUuid, String configurationData) {
        // Returns an empty map when the data passes, or a map whose validationResult entry holds
        // the first failure. The service bundle type skips all checks, and so does a resource type
        // not found on the instance's service.
        Map<String, String> responseMap = new HashMap<String, String>();

        if (!resourceType.equals(SERVICEBUNDLE)) {
            com.galvedex.model.Service service = connectorConfigurationManager.getInstance(serviceInstanceUuid).getService();
            for(ServiceResourceType serviceResourceType: service.getServiceResourceTypes()){

                if (serviceResourceType.getResourceTypeName().equals(resourceType)) {

                    for (ServiceResourceTypeProperty serviceResourceTypeProperty : serviceResourceType
                            .getServiceResourceTypeProperty()) {
                        // Each property of the matching type is checked in order against its value
                        // in the JSON data. The field label is the message for
                        // <serviceName>.ResourceType.<type>.<property>.name.
                        JSONObject jsonObject = (JSONObject) JSONSerializer
                                .toJSON(configurationData);
                        String fieldValue = (String) jsonObject.get(serviceResourceTypeProperty
                                .getName());
                        String validationResult = "FAILURE";
                        try {
                            String propertyName = service.getServiceName() + ".ResourceType."
                                    + resourceType + "."
                                    + serviceResourceTypeProperty.getName() + ".name";
                            validationResult = valid(serviceResourceTypeProperty.getValidation(),
                                    messageSource.getMessage(propertyName, null, null), fieldValue, messageSource);
                        } catch (Exception e) {
                            // Any exception while checking, such as a missing message, leaves the
                            // result at FAILURE, so the property fails rather than being skipped.
                            logger.error(e);
                        }
                        if (!"SUCCESS".equals(validationResult)) {
                            responseMap.put("validationResult", validationResult);
                            return responseMap;
                        }

                    }
                    // Only the first resource type with the given name is checked.
                    break;
                }

            }

        }
        return responseMap;

    }
    
    @Transactional
    public Subscription reconfigure(String configurationData, String serviceInstanceUuid,
             String resourceType, 
             String filters, String context, String sourceSubscriptionId, String destinationSubscriptionId) {
        // Validates the data, merges filters and context into it, and applies it to the
        // destination subscription. That subscription's resource is then updated when the source
        // has an active handle, or provisioned otherwise. Both subscriptions are saved afterwards.
        Map<String, String> responseMap = new HashMap<String, String>();
        responseMap = validateConfigurationData(resourceType, serviceInstanceUuid, configurationData);
        if(!responseMap.isEmpty()) {
            throw new RuntimeException("Configuration data invalid"); 
        }
        Map<String, String> filterMap = createStringMap(filters);
        Map<String, String> contextMap =  createStringMap(context);
        Subscription originalSubscription = null;
        
        try {           
            // A source id that throws NumberFormatException is treated like no source, so the
            // destination gets a newly provisioned resource.
            originalSubscription =  locateSubscriptionByParam(sourceSubscriptionId, false);
        }catch (NumberFormatException e) {
        }      
        SubscriptionHandle subscriptionHandle = null;
        if(originalSubscription != null)
           subscriptionHandle = originalSubscription.getActiveHandle();
        boolean isValid = false;
        Subscription destinationSubscription = null;       
        String configurationJsonString = getConfigurationJsonString(filterMap,
                contextMap, configurationData);
       
        if(destinationSubscriptionId != null) {         
            try {             
                destinationSubscription = locateSubscriptionByParam(destinationSubscriptionId, false);
            
            }catch (NumberFormatException e) {
                throw new NumberFormatException();
            }
            // A destination id that finds nothing throws, and so does a null destination id in the
            // final else.
            if(destinationSubscription == null) {
                throw new RuntimeException(); 
            }   
            isValid = isCurrentSubscriptionValid(destinationSubscription, null);
            destinationSubscription.setConfigurationData(configurationJsonString);              
                if(subscriptionHandle != null) {
                  // When source and destination are the same subscription, derivedFrom is not set,
                  // so updateResource only runs the connector's update without moving a handle.
                  if(!destinationSubscription.equals(originalSubscription)) {                       
                      destinationSubscription.setDerivedFrom(originalSubscription);                          
                  }
                  try {
                      updateResource(destinationSubscription);
                  } catch (ProvisionResourceFailedException e) {
                     // Connector failures are rethrown unchecked so they cross this method's
                     // signature.
                     throw new RuntimeException(e);
                  }
                  
                } else {
                   
                    try {
                        provisionResource(destinationSubscription);
                    } catch (ProvisionResourceFailedException e) {
                       throw new RuntimeException(e);
                    }
                }
            if(originalSubscription != null)
                updateSubscription(originalSubscription);
            updateSubscription(destinationSubscription);
            return destinationSubscription;
        
        } else {
            throw new RuntimeException("Destination subscription id invalid");
        } 
      
    }
    
    
    
    
    @Transactional
    public Subscription provision(String subscriptionId, String resourceType) {
        Subscription currentSubscription = null;
        
        try {           
            currentSubscription =  locateSubscriptionByParam(subscriptionId, false);
        }catch (NumberFormatException e) {
            
        }
        // Provisions only a subscription with no active handle, and throws when one exists. The
        // service bundle type makes no connector call but the subscription is still returned.
        if(currentSubscription.getActiveHandle() == null) {
            if(!resourceType.equals(SERVICEBUNDLE)) {
                try {
                    provisionResource(currentSubscription);
                } catch (ProvisionResourceFailedException e) {
                   throw new RuntimeException(e);
                }
            }
            return currentSubscription;
        } else {
            
            throw new RuntimeException("Resource already provisioned ");
        }

        
    }
    
    @Transactional
    public Subscription create(User user, String productBundleId,
            boolean isProvision, String configurationData, String serviceInstanceUuid,
            String resourceType, String filters, String context,
            com.pelvaro.cpbm.access.Subscription subscription, BindingResult result) {
        
        Map<String, String> responseMap = new HashMap<String, String>();
        // Validates the data, resolves the bundle by id, and merges filters and context into the
        // configuration JSON before creating the subscription.
        responseMap = validateConfigurationData(resourceType, serviceInstanceUuid, configurationData);
        if(!responseMap.isEmpty()) {
            throw new RuntimeException("Configuration data invalid"); 
        }
        Map<String, String> filterMap = createStringMap(filters);
        Map<String, String> contextMap = createStringMap(context);
        ProductBundle productBundle = productBundleService
                .locateProductBundleById(productBundleId);      
        String configurationJsonString = getConfigurationJsonString(filterMap,
                contextMap, configurationData);
        // Goes through the BindingResult overload with workflow enabled, so a validation error
        // there comes back as null. The activation transaction is triggered inside that call,
        // before the configuration data below is set and saved.
        Subscription newSubscription = createSubscription(user, productBundle, serviceInstanceUuid, resourceType,
                isProvision, true, subscription, result);
        if (newSubscription == null) {
            return null;
        }
        newSubscription.setConfigurationData(configurationJsonString);
        responseMap.put("subscriptionId", newSubscription.getUuid());
        updateSubscription(newSubscription);
        return newSubscription;

        
    }

    public static String valid(String validationJson, String fieldName,
            String fieldValue, MessageSource messageSource) throws JsonParseException,
            JsonMappingException, IOException, IllegalAccessException,
            InvocationTargetException, NoSuchMethodException {
        // Blank rules pass. Otherwise the rules are read into a JsonBean, and every bean property
        // except class is visited.
        if (StringUtils.isNotBlank(validationJson)) {
            JsonBean jsonObject = (JsonBean) JSONUtils.fromJSONString(
                    validationJson, JsonBean.class);
            PropertyDescriptor[] pd = BeanUtils.getPropertyDescriptors(JsonBean.class);
            for (PropertyDescriptor propertyDescriptor : pd) {
                String propertyname = propertyDescriptor.getName();
                if (!"class".equals(propertyname)) {
                    Object propertyvalue = PropertyUtils.getProperty(
                            jsonObject, propertyname);
                    // A property holding Boolean false is skipped. Any other value, null or
                    // non-Boolean included, runs the bean's validate, and the first result that is
                    // not SUCCESS is returned.
                    if (!(propertyvalue instanceof Boolean)
                            || ((Boolean) propertyvalue == true)) {
                        String validationResult = jsonObject.validate(
                                fieldName, fieldValue, messageSource);
                        if (!validationResult.equals("SUCCESS")) {
                            return validationResult;
                        }
                    }
                }
            }
        }
        return "SUCCESS";
    }
    
    public Subscription createSubscription(User user,
            ProductBundle productBundle, String serviceInstanceUuid,
            String resourceTypeName, boolean isProvisioned, boolean enableWorkflow,
            com.pelvaro.cpbm.access.Subscription subscription, BindingResult bindingResult) {

        // With a BindingResult, the proxy is bean-validated first and null is returned on errors;
        // without one, creation runs directly.
        if(bindingResult != null) {        
            beanValidatorService.validate(subscription, bindingResult);       
            if (!bindingResult.hasErrors()) {
                return createSubscription(user, productBundle, serviceInstanceUuid, resourceTypeName, isProvisioned, enableWorkflow, subscription);
            
            } else {
                return null;
            }
        } else { 
            
            return createSubscription(user, productBundle, serviceInstanceUuid, resourceTypeName, isProvisioned, enableWorkflow, subscription);
            
        }
        
    }

    @Transactional
    public void updateSubscription(
            com.pelvaro.cpbm.access.Subscription proxySubscription, BindingResult errors) {
        
        // Validation runs only when an errors object is given. On errors nothing is saved, and the
        // only sign of that is the errors object itself.
        if(errors != null) {
            beanValidatorService.validate(proxySubscription, errors);
        } 
        if(errors == null || !errors.hasErrors()) {
            Subscription subscription = proxySubscription.getObject();
            // The merge's return value is not used, so the custom fields below are pointed at the
            // entity passed in.
            subscriptionDAO.merge(subscription);
            // To update Custom Fields
            for(Map.Entry<String, CustomField> entry : subscription.getCustomFieldInfo( ).entrySet()) {
                entry.getValue().setCustomizable(subscription);
                }  
            customFieldService.updateOrCreateCustomField(subscription.getCustomFieldInfo());
        }         
    }
    

    @Transactional
    public boolean isCurrentSubscriptionValid(
            com.pelvaro.cpbm.access.Subscription proxySubscription, ProductBundle productBundle, BindingResult errors) {
        // Stays false when validation reports errors.
        boolean isValid = false;
        if(errors != null) {
            beanValidatorService.validate(proxySubscription, errors);
        } 
        if(errors == null || !errors.hasErrors()) {
            Subscription currentSubscription = proxySubscription.getObject();
            // Without a current bundle, the subscription is valid when no bundle is requested or
            // the requested one has no resource type.
            if (currentSubscription.getProductBundle() == null) {
                if (productBundle == null || productBundle.getResourceType() == null) {
                    isValid = true;
                }

            } else {
                // With a current bundle, it is valid only when that bundle has a resource type and
                // equals the requested one. For example, current B with a resource type and
                // requested B gives true, while requested null gives false.
                if (currentSubscription.getProductBundle().getResourceType() == null) {

                    isValid = false;
                } else if (currentSubscription.getProductBundle().equals(productBundle)) {
                    
                    isValid = true;
                } else {

                    isValid = false;
            
                }

            }
            
        }
        return isValid;
    }

    /**
     * Creates the subscription as the form without attributes does and adds the attributes to its
     * configuration data (a JSON object).
     */
    @Override
    @Transactional
    public Subscription createSubscription(User user, ProductBundle productBundle, String serviceInstanceUuid,
            String resourceTypeName, boolean isProvisioned, boolean enableWorkflow,
            com.pelvaro.cpbm.access.Subscription proxySubscription, Map<String, String> subscriptionAttributes) {
        Subscription subscription = createSubscription(user, productBundle, serviceInstanceUuid, resourceTypeName,
                isProvisioned, enableWorkflow, proxySubscription);
        // The attributes overlay the entity's existing configuration, or "{}" when it is empty,
        // and the result is then merged. With no attributes, the subscription is returned as
        // created.
        if (subscriptionAttributes != null && !subscriptionAttributes.isEmpty()) {
            subscription.setConfigurationData(getConfigurationJsonString(subscriptionAttributes,
                    new HashMap<String, String>(), StringUtils.defaultIfEmpty(subscription.getConfigurationData(), "{}")));
            subscription = subscriptionDAO.merge(subscription);
        }
        return subscription;
    }

    /**
     * Pages as the deprecated form does (page numbers from 1), newest first.
     */
    @Override
    @Transactional(readOnly = true)
    public List<Subscription> getSubscriptions(Tenant tenant, Subscription.State state, Integer page, Integer perPage) {
        // Passes the tenant and state, and pageParams supplies the offset, size and newest-first
        // order.
        return subscriptionDAO.getSubscriptionsByState(tenant, null, null, pageParams(page, perPage), null, state, null);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Subscription> getSubscriptions(User user, Subscription.State state, Integer page, Integer perPage) {
        // Same paging and order as the tenant form, scoped to the user's subscriptions.
        return subscriptionDAO.getSubscriptionsByState(null, user, null, pageParams(page, perPage), null, state, null);
    }

    private SearchParams pageParams(Integer page, Integer perPage) {
        // Pages from 1 using the max results in effect: a null perPage keeps the SearchParams
        // default, and a page that is null or below 1 starts at row 0.
        SearchParams params = new SearchParams();
        if (perPage != null) {
            params.setMaxResults(perPage);
        }
        if (page != null && page > 0) {
            params.setStart((page - 1) * params.getMaxResults());
        }
        params.setOrderBy("createdAt", SearchParams.Order.DESC);
        return params;
    }

    /**
     * first is the offset of the first row and max the number of rows (all when null). Rows are
     * ordered by creation date, ascending when sortOrder is positive, else newest first; no sort
     * codes other than the creation date are defined, so sortBy does not change the order.
     */
    @Override
    @Transactional(readOnly = true)
    public List<Subscription> getSubscriptions(User user, Subscription.State state, Long first, Long max,
            Integer sortBy, Integer sortOrder) {
        // The user form passes only the user and state, and rowParams supplies the offset, size
        // and order.
        return subscriptionDAO.getSubscriptionsByState(null, user, null, rowParams(first, max, sortOrder), null, state,
                null);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Subscription> getSubscriptions(Tenant tenant, Subscription.State state, Long first, Long max,
            Integer sortBy, Integer sortOrder) {
        return subscriptionDAO.getSubscriptionsByState(tenant, null, null, rowParams(first, max, sortOrder), null,
                state, null);
    }

    private SearchParams rowParams(Long first, Long max, Integer sortOrder) {
        // A null first gives offset 0 and a null max passes 0 as max results. A sortOrder of 1 or
        // more sorts ascending, while 0, a negative value or null sorts newest first.
        SearchParams params = new SearchParams();
        params.setStart(first != null ? first.intValue() : 0);
        params.setMaxResults(max != null ? max.intValue() : 0);
        params.setOrderBy("createdAt", sortOrder != null && sortOrder > 0 ? SearchParams.Order.ASC
                : SearchParams.Order.DESC);
        return params;
    }

    /**
     * The number of the tenant's subscriptions in the state (any state when null), before paging.
     */
    @Override
    @Transactional(readOnly = true)
    public int getSubscriptionCount(Tenant tenant, Subscription.State state, Long first, Long max, Integer sortBy,
            Integer sortOrder) {
        // The paging and sort arguments do not affect the count.
        return countSubscriptions("tenant", tenant, state);
    }

    @Override
    @Transactional(readOnly = true)
    public int getSubscriptionCount(User user, Subscription.State state, Long first, Long max, Integer sortBy,
            Integer sortOrder) {
        return countSubscriptions("user", user, state);
    }

    private int countSubscriptions(String owner, Object ownerValue, Subscription.State state) {
        // owner is a property name placed in the query text, so only the fixed values the callers
        // pass ("tenant", "user") belong there, while the owning entity is bound as a parameter.
        // For example, owner user with state ACTIVE gives "select count(s.id) from Subscription s
        // where s.user = :owner and s.state = :state".
        Map<String, Object> parameters = new HashMap<String, Object>();
        String query = "select count(s.id) from Subscription s where s." + owner + " = :owner";
        parameters.put("owner", ownerValue);
        if (state != null) {
            query += " and s.state = :state";
            parameters.put("state", state);
        }
        return (int) subscriptionDAO.findCountByQuery(query, parameters);
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isInCurrentSession(Subscription subscription) {
        // True only when this very instance is attached to the current Hibernate session; a
        // detached copy with the same id gives false.
        return sessionFactory.getCurrentSession().contains(subscription);
    }

    /**
     * Cancels the subscription whatever its state, unless it is already canceled or expired; the
     * renewal invoice of an active bundle subscription is cancelled with it.
     */
    @Override
    @Transactional
    public void forceCancelSubscription(Subscription subscription) throws SubscriptionStateChangeFailedException {
        // Refreshing first means the state check and the invoice decision use the stored state,
        // and the termination date is set to now.
        subscriptionDAO.refresh(subscription);
        if (Subscription.State.CANCELED == subscription.getState()
                || Subscription.State.EXPIRED == subscription.getState()) {
            throw new SubscriptionStateChangeFailedException("Cannot change the subscription state to CANCEL from "
                    + subscription.getState());
        }
        if (Subscription.State.ACTIVE == subscription.getState() && subscription.getProductBundle() != null) {
            invoiceService.cancelRenewalInvoice(subscription,
                    billingAdminService.getOrCreateProvisionalAccountStatement(subscription.getTenant()));
        }
        subscription.setState(Subscription.State.CANCELED);
        subscription.setTerminationDate(new Date());
        subscriptionDAO.save(subscription);
    }

    /**
     * Activates the subscription (invoice and payment as activateSubscription does): it becomes
     * ACTIVE from now when that succeeds, and CANCELED when it does not.
     */
    @Override
    @Transactional
    public void handleSubscriptionActivation(Subscription subscription) {
        // An existing activation date is kept, so activating again does not move it, and the
        // subscription is saved in both outcomes.
        if (activateSubscription(subscription)) {
            subscription.setState(Subscription.State.ACTIVE);
            if (subscription.getActivationDate() == null) {
                subscription.setActivationDate(new Date());
            }
        } else {
            subscription.setState(Subscription.State.CANCELED);
        }
        updateSubscription(subscription);
    }

    /**
     * Brings the state in line with the resource: a NEW subscription with an active resource
     * handle is activated, and an ACTIVE one whose handles are all deactivated expires. Returns
     * whether the state changed.
     */
    @Override
    @Transactional
    public boolean validateAndUpdateStates(Subscription subscription) {
        // A NEW subscription with an active handle goes through handleSubscriptionActivation,
        // which ends CANCELED when payment fails; that still counts as a change. The empty-handles
        // check keeps an ACTIVE subscription that never had any handle from expiring.
        Subscription.State before = subscription.getState();
        if (Subscription.State.NEW == before && subscription.getActiveHandle() != null) {
            handleSubscriptionActivation(subscription);
        } else if (Subscription.State.ACTIVE == before && !subscription.getSubscriptionHandles().isEmpty()
                && subscription.getActiveHandle() == null) {
            subscription.setState(Subscription.State.EXPIRED);
            subscription.setTerminationDate(new Date());
            updateSubscription(subscription);
        }
        return before != subscription.getState();
    }

    /**
     * Writes the keys of the configuration data that name a filter of the subscription's service
     * or a resource component of its resource type, matched ignoring case, under that exact name.
     */
    @Override
    @Transactional
    public Subscription updateFilterAndResourceComponentNamesinConfigurationData(Subscription subscription) {
        // Blank configuration or a missing resource type returns the subscription unchanged and
        // unsaved.
        if (StringUtils.isBlank(subscription.getConfigurationData()) || subscription.getResourceType() == null) {
            return subscription;
        }
        // Known names are collected from the service's filters and from the resource components in
        // every group of the resource type.
        List<String> names = new ArrayList<String>();
        for (ServiceDiscriminator filter : subscription.getResourceType().getService().getServiceFilters()) {
            names.add(filter.getDiscriminatorName());
        }
        for (ServiceResourceTypeGroup group : subscription.getResourceType().getServiceResourceGroups()) {
            for (ServiceResourceTypeGroupComponent component : group.getServiceResourceGroupComponents()) {
                names.add(component.getResourceComponentName());
            }
        }
        JSONObject configuration = (JSONObject) JSONSerializer.toJSON(subscription.getConfigurationData());
        // A new object is built rather than renaming keys in place. A key with no match keeps its
        // spelling, so {"CPUCOUNT":2,"zone":"x"} with known name cpuCount gives
        // {"cpuCount":2,"zone":"x"}.
        JSONObject updated = new JSONObject();
        for (Object key : configuration.keySet()) {
            String name = (String) key;
            for (String knownName : names) {
                if (knownName != null && knownName.equalsIgnoreCase(name)) {
                    name = knownName;
                    break;
                }
            }
            updated.put(name, configuration.get(key));
        }
        subscription.setConfigurationData(updated.toString());
        return subscriptionDAO.merge(subscription);
    }

    /**
     * Validates the subscription, stores the given attributes (and each "name=value" resource
     * attribute) in its configuration data, and then provisions its resource when provision is
     * set and it has none, or else reconfigures the resource it has. Returns null when validation
     * fails.
     */
    @Override
    @Transactional
    public Subscription provisionOrReconfigureSubscription(com.pelvaro.cpbm.access.Subscription accessSubscription,
            BindingResult results, boolean provision, String productCode, String planCode, String resourceHandle,
            String resourceType, String operatingSystem, User adminUser, Map<String, String> attributesMap,
            ArrayList<String> resourceAttributes) throws ProvisionResourceFailedException,
            ProvisionReconfigureFailedException {
        // Bean validation runs only when results are given, and errors return null before anything
        // is stored.
        if (results != null) {
            beanValidatorService.validate(accessSubscription, results);
            if (results.hasErrors()) {
                return null;
            }
        }
        Subscription subscription = accessSubscription.getObject();
        // The map's entries are applied first, then the resource attributes, then operatingSystem,
        // so for a shared key the later source wins. All of them overlay the existing
        // configuration.
        Map<String, String> configuration = new HashMap<String, String>();
        if (attributesMap != null) {
            configuration.putAll(attributesMap);
        }
        if (resourceAttributes != null) {
            // The list is joined with commas and parsed again, so an element containing a comma
            // splits into pairs, and an element not in name=value form is dropped.
            configuration.putAll(createStringMap(StringUtils.join(resourceAttributes, ",")));
        }
        if (StringUtils.isNotBlank(operatingSystem)) {
            configuration.put("operatingSystem", operatingSystem);
        }
        subscription.setConfigurationData(getConfigurationJsonString(configuration, new HashMap<String, String>(),
                StringUtils.defaultIfEmpty(subscription.getConfigurationData(), "{}")));
        if (adminUser != null) {
            subscription.setUpdatedBy(adminUser);
        }
        subscription = subscriptionDAO.merge(subscription);
        // Without a resource type there is nothing to provision, so the saved subscription is
        // returned as is.
        if (subscription.getResourceType() == null) {
            return subscription;
        }
        // With no active handle and provision false, the subscription is only saved. A failure
        // from provisionResource propagates unchanged.
        if (subscription.getActiveHandle() == null) {
            if (provision) {
                provisionResource(subscription);
            }
        } else {
            try {
                updateResource(subscription);
            } catch (ProvisionResourceFailedException e) {
                // Only a reconfigure failure is rewrapped, and its message carries the resource
                // handle and the cause's message.
                throw new ProvisionReconfigureFailedException("Reconfiguring the resource "
                        + subscription.getActiveHandle().getResourceHandle() + " failed: " + e.getMessage());
            }
        }
        return subscription;
    }

}
