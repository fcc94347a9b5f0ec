package com.galvedex.service.impl;

import com.pelvaro.cpbm.access.proxy.CustomProxy;

import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.pelvaro.cpbm.core.workflow.model.PaymentInfoChangeTransaction;
import com.pelvaro.cpbm.core.workflow.model.TenantAccountTypeConversionTransaction;
import com.pelvaro.cpbm.core.workflow.model.TenantStateChangeTransaction;
import com.pelvaro.cpbm.core.workflow.service.BusinessTransactionService;
import com.pelvaro.cpbm.platform.admin.service.ConnectorConfigurationManager;
import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.pelvaro.cpbm.platform.spi.BaseConnector;
import com.pelvaro.cpbm.platform.spi.CloudConnector;
import com.pelvaro.cpbm.platform.spi.CloudConnectorFactory;
import com.pelvaro.cpbm.platform.spi.Connector;
import com.galvedex.event.AccountConverted;
import com.galvedex.event.CorporateAccountRequestEvent;
import com.galvedex.event.DepositReceived;
import com.galvedex.event.PendingChangeRejected;
import com.galvedex.event.PortalEvent;
import com.galvedex.event.TenantActivation;
import com.galvedex.event.TenantLock;
import com.galvedex.event.TenantSuspension;
import com.galvedex.event.TenantTermination;
import com.galvedex.internal.service.AccountNumberService;
import com.galvedex.internal.service.CustomPropertyInitializerService;
import com.galvedex.internal.service.EventService;
import com.galvedex.internal.service.PaymentGatewayService;
import com.galvedex.internal.service.SubscriptionService;
import com.galvedex.internal.service.UsageService;
import com.galvedex.model.AccountType;
import com.galvedex.model.Address;
import com.galvedex.model.AllowedConversion;
import com.galvedex.model.BillingInfo;
import com.galvedex.model.Catalog;
import com.galvedex.model.CreditCard;
import com.galvedex.model.ServiceInstanceTenantConfiguration;
import com.galvedex.model.CustomField;
import com.galvedex.model.DepositRecord;
import com.galvedex.model.Event;
import com.galvedex.model.PaymentMode;
import com.galvedex.model.PendingChange;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.Subscription;
import com.galvedex.model.Tenant;
import com.galvedex.model.TenantChange;
import com.galvedex.model.TenantHandle;
import com.galvedex.model.TrialAccount;
import com.galvedex.model.User;
import com.galvedex.model.UserHandle;
import com.galvedex.persistence.AccountTypeDAO;
import com.galvedex.persistence.AllowedConversionDAO;
import com.galvedex.persistence.DepositRecordDAO;
import com.galvedex.persistence.PendingChangeDAO;
import com.galvedex.persistence.ServiceInstanceDao;
import com.galvedex.persistence.TenantChangeDAO;
import com.galvedex.persistence.TenantDAO;
import com.galvedex.persistence.TenantHandleDAO;
import com.galvedex.persistence.TenantLdapDAO;
import com.galvedex.persistence.TrialAccountDAO;
import com.galvedex.persistence.UserDAO;
import com.galvedex.persistence.UserHandleDAO;
import com.galvedex.portal.config.Configuration;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.service.BeanValidatorService;
import com.galvedex.service.ChannelService;
import com.galvedex.service.PromotionService;
import com.galvedex.service.ServiceInstanceConfigurerService;
import com.galvedex.service.TenantService;
import com.galvedex.service.UserService;
import com.galvedex.service.billing.BillingAdminService;
import com.galvedex.service.exceptions.AccountConversionFailedException;
import com.galvedex.service.exceptions.CloudServiceEnableException;
import com.galvedex.service.exceptions.NoSuchTenantException;
import com.galvedex.service.exceptions.StatementAlreadyProvisionedException;
import com.galvedex.service.exceptions.TenantStateChangeFailedException;
import com.galvedex.service.exceptions.UserLimitServiceException;
import com.galvedex.usage.persistence.TenantUsageDAO;

import java.math.BigDecimal;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import net.sf.json.JSONObject;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.security.access.prepost.PostAuthorize;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.validation.BindingResult;

/**
 * Defines tenant service implementation.
 */
@Service("tenantService")
public class TenantServiceImpl extends AbstractService implements TenantService {
    public static final String              DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";

    private static Logger                   logger          = Logger.getLogger(TenantServiceImpl.class);

    /** The user service. */
    @Autowired
    private UserService                     userService;

    /** The account service */
    @Resource(name = "accountNumberService")
    private AccountNumberService            accountNumbers;

    /** The tenant DAO */
    @Autowired
    private TenantDAO                       tenantDAO;

    /** The user handle DAO */
    @Autowired
    private UserHandleDAO                   userHandleDAO;

    /** The directory DAO */
    @Resource(name = "tenantLdapDAO")
    private TenantLdapDAO                   tenantLdapDAO;

    /** The ServiceInstanceDao DAO */
    @Autowired
    private ServiceInstanceDao              serviceInstanceDao;

    /** The user DAO */
    @Autowired
    private UserDAO                         userDAO;

    /** The trial account DAO */
    @Autowired
    private TrialAccountDAO                 trialAccountDAO;

    /** The deposit record DAO */
    @Autowired
    private DepositRecordDAO                depositRecordDAO;

    /** The event service */
    @Autowired
    private EventService                    eventService;

    /** The Tenant Usage DAO */
    @Autowired
    private TenantUsageDAO                  tenantUsageDAO;

    /**
     * Stores the TenantChange audit rows written by createTenantChange and saveTenantChange, and
     * answers the state-change, account-type-change and trial-conversion history queries.
     */
    @Autowired
    private TenantChangeDAO                 tenantChangeDAO;

    /**
     * Resolves account types by id, by name or by registration kind; the conversion and
     * pending-change code turns stored target type ids into AccountType objects through it.
     */
    @Autowired
    private AccountTypeDAO                  accountTypeDAO;

    /**
     * Supplies the source-to-target account type pairs that getAllowedTargetAccountTypes turns
     * into the list of types a tenant may convert to.
     */
    @Autowired
    private AllowedConversionDAO            allowedConversionDAO;

    /**
     * Holds the changes awaiting approval. Open changes are queried with a null approved date, and
     * the target-date query feeds processPendingChanges.
     */
    @Autowired
    private PendingChangeDAO                pendingChangeDAO;

    /**
     * Resolves the channel parameter while a tenant is created, and saves the tenant's source
     * channel again after createAccount has installed the owner.
     */
    @Autowired
    private ChannelService                  channelService;

    /**
     * Resets a tenant's usage as of the current time when a trial account is converted.
     */
    @Autowired
    private UsageService                    usageService;

    /**
     * Localises error messages and event labels, always using the locale of the tenant owner.
     */
    @Autowired
    private MessageSource                   messageSource;

    /**
     * Lists a tenant's subscriptions so that delete can terminate those that are ACTIVE or NEW.
     */
    @Autowired
    private SubscriptionService             subscriptionService;

    /**
     * Ends tenant promotions when a trial is converted, when a trial tenant is suspended, and when
     * a tenant is deleted.
     */
    @Autowired
    private PromotionService                promotionService;

    /**
     * Returns connector instances by service instance uuid, or the OSS instance of a category such
     * as the payment gateway, and lists all service instances for getServiceInstances.
     */
    @Autowired
    private ConnectorManagementService      connectorManagementService;

    /**
     * Resolves service instance records by uuid; used for listing enabled services and for
     * checking that an instance exists before a user signs up.
     */
    @Autowired
    protected ConnectorConfigurationManager connectorConfigurationManager;

    /**
     * Queues workflow transactions (activation after creation, account type conversion, payment
     * info change), looks up running conversions, and ends a tenant's transactions when it is
     * deleted.
     */
    @Autowired
    private BusinessTransactionService      businessTransactionService;

    /**
     * Creates the billing statement of a new tenant; createAccount tolerates a statement that
     * already exists.
     */
    @Autowired
    private BillingAdminService             billingAdminService;

    /** The tenant handle DAO */
    @Autowired
    private TenantHandleDAO                 tenantHandleDAO;

    /**
     * Returns the control map that an account type prescribes for a service instance. The map is
     * pushed to connectors when a tenant or user signs up and when the tenant's account type
     * changes.
     */
    @Autowired
    private ServiceInstanceConfigurerService               serviceInstanceConfigurerService;

    @Autowired
    private CustomPropertyInitializerService customPropertyInitializerService;

    /**
     * Validates the access-layer tenant into a BindingResult before update and createAccount do
     * any work.
     */
    @Autowired
    private BeanValidatorService            beanValidatorService;

    /**
     * HYPHEN, SPACE and BLANK are the separators stripped by removeExtraCharactersFromCC;
     * replaceAll reads them as regular expressions, and these single characters match themselves.
     */
    private final String           HYPHEN                      = "-";

    private final String           SPACE                       = " ";

    private final String           BLANK                       = "";

    /**
     * Completes and persists a brand-new tenant; createAccount calls it after setting the account
     * type. It assigns the account number, the temporary root owner, the channel and the limits,
     * then saves the tenant, writes custom fields, the directory entry and the privileges, and
     * finally records a create.tenant event.
     */
    @Transactional
    private void createTenant(Tenant tenant, String channelParam) {
        logger.debug("###Entering in createTenant method.");
        // A positive id means the entity was persisted before, so registering it again is refused;
        // a null or zero id counts as new.
        if (tenant.getId() != null && tenant.getId() > 0) {
            throw new IllegalArgumentException("Tenant already registered!");
        }

        // Takes the next number from accountNumbers. This happens before the save, so the row is
        // written with its account id already set.
        tenant.setAccountId(accountNumbers.next());
        // The ROOT system user owns the tenant until createAccount calls setOwner with the real
        // owner; setOwner accepts root even though root is not a member.
        tenant.setOwner(userService.getSystemUser(UserService.Handle.ROOT));
        tenant.setSourceChannel(channelService.getChannel(channelParam));

        // The spend limit is the account type's credit exposure limit for the tenant's currency
        // code, so the currency must already be set when an account type is present. With no
        // account type, the caller's values stay.
        if(tenant.getAccountType() != null) {
            tenant.setSpendLimit(tenant.getAccountType().getLimitCreditExposure(tenant.getCurrency().getCurrencyCode()));
        }
        
        // Creator and updater default to the current actor only when the caller left them empty,
        // so an importer can supply its own values.
        if (tenant.getCreatedBy() == null) {
            tenant.setCreatedBy(actorService.getActor());
        }
        if (tenant.getUpdatedBy() == null) {
            tenant.setUpdatedBy(actorService.getActor());
        }
        if (tenant.getAccountType() != null) {
            tenant.setMaxUsers(tenant.getAccountType().getMaxUsers());
        }

        logger.debug("### creating tenant :" + tenant.getName());
        // The tenant is saved before the custom field, directory, privilege and event steps, so
        // those steps all work with a tenant that has an id and a row.
        tenantDAO.save(tenant);
        customFieldService.updateOrCreateCustomField(tenant.getCustomFieldInfo());
        tenantLdapDAO.create(tenant);
        privilegeService.newTenant(tenant);

        String subject = "create.tenant";
        String subjectArgs = tenant.getName();
        // Records an INFORMATION-severity account event in portal scope, with subject key
        // create.tenant and the tenant name as its argument.
        eventService.createEvent(new Date(), tenant, subject, subjectArgs, Event.Source.PORTAL, Event.Scope.ACCOUNT,
                Event.Category.ACCOUNT, Event.Severity.INFORMATION, true);

        logger.debug("###Exiting createTenant method.");
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    public void setOwner(Tenant tenant, User user) {
        logger.debug("###Entering in setOwner method.");
        // The root user is fetched once and used to decide three things below: which owners are
        // allowed, whose profile may change, and whether the connector suspension step runs. If
        // user already owns the tenant, nothing changes at all.
        User root = userService.getSystemUser(UserService.Handle.ROOT);

        // A non-root user must belong to this tenant. Root passes even though it is not a member,
        // which lets createTenant and cleanTenant park the tenant under root.
        if (user == null || (!user.getTenant().equals(tenant) && !user.equals(root))) {
            throw new IllegalArgumentException("User is null or does not belong to tenant");
        }

        // replace the previous owner
        if (tenant.getOwner() == null || !tenant.getOwner().equals(user)) {

            User prevOwner = tenant.getOwner();
            // Root's profile is never changed, because root can be the owner of several tenants at
            // once: each new tenant starts under root, and cleanTenant hands tenants back to it.
            if (prevOwner != null && !prevOwner.equals(root)) {
                prevOwner.setProfile(privilegeService.getUserProfile());
            }
            tenant.setOwner(user);

            if (!user.equals(root)) {
                user.setProfile(privilegeService.getOwnerProfile());

                // A new owner installed while the tenant is neither ACTIVE nor NEW must not reopen
                // service access. Each enabled connector that has an account handler therefore
                // suspends the tenant account and disables every user listed for the tenant, as a
                // suspension does.
                if (tenant.getState() != Tenant.State.ACTIVE && tenant.getState() != Tenant.State.NEW) {
                    List<BaseConnector> enabledServiceInstanceConnectorsOftenant = getConnectorsOfEnabledServices(tenant);
                    for (BaseConnector bsConnector : enabledServiceInstanceConnectorsOftenant) {
                        Connector connector = (Connector) bsConnector;
                        if (connector != null && connector.getAccountLifeCycleHandler() != null) {
                            connector.getAccountLifeCycleHandler().suspend(tenant);

                            // Lists the tenant's users by passing the tenant id as a string; every
                            // user listing in this class uses the same argument pattern.
                            for (User otherUser : userService.list(0, 0, null, null, false, null,
                                    tenant.getId().toString(), null)) {
                                if (connector.getUserLifeCycleHandler() != null) {
                                    connector.getUserLifeCycleHandler().disable(otherUser);
                                }
                            }
                        }
                    }
                }
            }
        }

        logger.debug("###Exiting setOwner method.");
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    public void cleanTenant(Tenant tenant, String memo) throws Exception {
        logger.debug("### In clean method");
        // Removes a tenant's footprint: it closes the payment gateway account, terminates the
        // tenant, deletes its users and usage rows, hands ownership back to root, drops the trial
        // record and stamps the removal. Failures in either try block are only logged, so the
        // later steps of the first phase still run after a gateway error.
        try {

            // The payment gateway is the OSS service instance registered under the PAYMENT_GATEWAY
            // category; a null result means no gateway is configured, and that step is skipped.
            PaymentGatewayService paymentGatewayService = (PaymentGatewayService) connectorManagementService
                    .getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType.PAYMENT_GATEWAY);
            if (paymentGatewayService != null) {
                paymentGatewayService.getAccountLifeCycleHandler().terminate(tenant);
            }
        } catch (Exception e) {
            logger.error("Error found ... ", e);
            logger
                    .error("failed to delete payment gateway account for tenant but still processing other cleanup operations"
                            + tenant.getAccountId());
        }

        // When duplicate usernames are allowed, the removed tenant's suffix gets the prefix _<id>_
        // so it no longer equals the original suffix. For example, tenant 42 with suffix acme ends
        // up with _42_acme.
        if (config.getValue(Configuration.Names.com_pelvaro_cpbm_username_duplicate_allowed).equals("true")) {
            tenant.setUsernameSuffix("_" + tenant.getId() + "_" + tenant.getUsernameSuffix());
        }

        try {
            // changeState to TERMINATED goes through delete, which terminates the tenant on
            // connectors, locks the owner and deletes the other users. For a NEW tenant,
            // changeState throws, and the catch below then skips every remaining cleanup step.
            if (tenant.getState() != Tenant.State.TERMINATED) {
                changeState(tenant.getUuid(), "TERMINATED", null, memo);
            }

            // delete the users
            for (User user : userService.list(0, 0, null, null, false, null, tenant.getId().toString(), null)) {
                if (user.equals(tenant.getOwner())) {
                    user.setEnabled(false);
                    user.setLocked(true);
                    userService.deleteUser(user, getSystemUser(UserService.Handle.PORTAL));
                } else {
                    userService.deleteUser(user, getSystemUser(UserService.Handle.PORTAL));
                }
            }

            // Bulk delete tenant usage
            tenantUsageDAO.deleteByQuery("delete from TenantUsage usage where usage.tenantId = " + tenant.getId(), null);

            // set owner to root
            User root = userService.getSystemUser(UserService.Handle.ROOT);
            // Because the new owner is root, setOwner only demotes the previous owner's profile
            // and makes no connector calls, whatever the tenant's state.
            setOwner(tenant, root);

            if (tenant.getTrialAccount() != null) {
                trialAccountDAO.delete(tenant.getTrialAccount());
            }

            // Setting removed is what hides the tenant: get, the count and list queries and
            // getSuffixList all skip tenants whose removed field is set.
            tenant.setRemoved(new Date());
            tenant.setRemovedBy(actorService.getActor());
            logger.debug("### out clean method");
        } catch (Exception e) {
            logger.error("Failed to clean the tenant " + e);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public Tenant save(Tenant tenant) {
        logger.debug("###Entering in save method.");
        // Custom fields are written before the merge. The method returns the managed copy produced
        // by merge, which may be a different object from the argument.
        customFieldService.updateOrCreateCustomField(tenant.getCustomFieldInfo());
        tenant = tenantDAO.merge(tenant);
        logger.debug("###Exiting save method.");
        return tenant;
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    public void recordDeposit(Tenant tenant, DepositRecord record) {
        logger.debug("###Entering in recordDeposit method.");
        // The deposit is tied to the tenant and the current actor, then saved. A DepositReceived
        // event follows with the owner's username, the currency sign and the amount, so the tenant
        // needs an owner and a currency.
        record.setTenant(tenant);
        record.setRecordedBy(actorService.getActor());
        depositRecordDAO.save(record);
        context.publishEvent(new PortalEvent(tenant, actorService.getActor(), new DepositReceived(tenant.getOwner()
                .getUsername(), tenant.getCurrency().getSign(), record.getAmount())));
        logger.debug("###Exiting recordDeposit method.");
    }

    /**
     * Keeps each tenant whose custom fields match at least one given key/value pair; the break
     * stops a tenant from being added twice. With the filter {region=EU, tier=gold}, a tenant with
     * tier=gold is kept even if its region differs. An empty filter returns an empty list, and
     * null keys never match.
     */
    @Transactional
    public List<Tenant> filterByCustomFields(Map<String, String> customFields, List<Tenant> tenants) {
        List<Tenant> result = new ArrayList<Tenant>();
        Tenant tempTenant = null;
        for (Tenant tenant : tenants) {
            // populateCustomFields returns the tenant with its custom field map filled in; that
            // returned object is the one compared and added to the result.
            tempTenant = (Tenant) customFieldService.populateCustomFields(tenant);
            for (String key : customFields.keySet()) {
                if (key != null
                        && (tempTenant.getCustomFieldMap().containsKey(key)
                                && tempTenant.getCustomFieldMap().get(key) != null && tempTenant.getCustomFieldMap()
                                .get(key).equals(customFields.get(key)))) {
                    result.add(tempTenant);
                    break;
                }
            }
        }
        return result;
    }

    // unlocks the tenant's users and reactivates the tenant on its enabled services
    private void enableTenantAccounts(Tenant tenant) {
        logger.debug("###Entering in enableTenantAccounts method.");
        // The owner is skipped, so an owner locked elsewhere, as delete does, stays locked after
        // reactivation.
        for (User user : userService.list(0, 0, null, null, false, null, tenant.getId().toString(), null)) {
            if (!user.equals(tenant.getOwner())) {
                user.setLocked(false);
            }
        }
        // The tenant is copied into a final local so the anonymous PrivilegedAction can refer to
        // it.
        final Tenant currentTenant = tenant;
        // Connector calls run inside privilegeService.runAsPortal. Each connector with an account
        // handler reactivates the tenant, and then its user handler enables every listed user, the
        // owner included.
        privilegeService.runAsPortal(new PrivilegedAction<Void>() {
            public Void run() {
                List<BaseConnector> myconnectors = getConnectorsOfEnabledServices(currentTenant);
                for (BaseConnector bsconnector : myconnectors) {
                    Connector connector = (Connector) bsconnector;
                    if (connector != null && connector.getAccountLifeCycleHandler() != null) {
                        connector.getAccountLifeCycleHandler().reactivate(currentTenant);
                        for (User user : userService.list(0, 0, null, null, false, null,
                                currentTenant.getId().toString(), null)) {
                            if (connector.getUserLifeCycleHandler() != null) {
                                connector.getUserLifeCycleHandler().enable(user);
                            }
                        }
                    }
                }
                return null;
            }
        });
        logger.debug("###Exiting enableTenantAccounts method.");
    }

    /**
     * Refresh the tenant object for synchronized display
     * 
     * @param tenant
     */
    public void refresh(Tenant tenant) {
        tenantDAO.refresh(tenant);
    }

    private void resetTrialUsage(Tenant tenant) {
        // The tenant is saved before usage is reset, so the CONVERTED trial state set by the
        // caller is written first.
        save(tenant);
        usageService.resetUsage(tenant, Calendar.getInstance());
    }

    /**
     * edit payment info
     */
    @Transactional
    public void editPaymentInfo(Tenant tenant, String paymentInfo) {
        logger.debug("###Entering in editPaymentInfo(Tenant, String) method.");
        // Delegates with null browser details, so for manual-activation types the
        // CorporateAccountRequestEvent uses its flag constructor instead of request headers.
        editPaymentInfo(tenant, paymentInfo, null);
        logger.debug("###Exiting in editPaymentInfo(Tenant, String) method.");
    }

    /**
     * Writes the audit row of a state or account type change. The new state and new type are read
     * from the tenant, so callers change the tenant first and pass the previous state and type
     * explicitly, as convertAccountType and changeState do.
     */
    @Transactional
    public void createTenantChange(Tenant tenant, Tenant.State oldState, AccountType oldAccountType, String action,
            TenantChange.StateChangeCause stateChangeCause, String memo) {
        TenantChange tenantChange = new TenantChange();
        tenantChange.setTenant(tenant);
        tenantChange.setOldState(oldState);
        tenantChange.setNewState(tenant.getState());
        tenantChange.setStateChangeCause(stateChangeCause);
        tenantChange.setOldAccountType(oldAccountType);
        tenantChange.setNewAccountType(tenant.getAccountType());
        tenantChange.setAction(action);
        tenantChange.setMemo(memo);
        tenantChange.setCreatedBy(actorService.getActor());

        tenantChangeDAO.merge(tenantChange);

        logger.info("Changed state for tenant:" + tenant.getName() + " with id:" + tenant.getId() + " from " + oldState
                + " to" + tenant.getState() + " with the state change memo:" + memo);

    }

    public List<TenantChange> getTrialConversionsByBillingPeriod(Calendar billingPeriod) {
        // Page 0 starts at row 0, and at most 100 rows are returned.
        return getTrialConversionsByBillingPeriod(billingPeriod, 0, 100);
    }

    public List<TenantChange> getTrialConversionsByBillingPeriod(Calendar billingPeriod, Integer page, Integer perPage) {

        SearchParams params = new SearchParams();
        if (perPage != null) {
            params.setMaxResults(perPage);
        }
        // Pages are 1-based: page 3 with perPage 20 starts at row 40. A null, zero or negative
        // page starts at row 0, and a null perPage leaves SearchParams' default row count in
        // place.
        if (page != null && page > 0) {
            params.setStart((page - 1) * params.getMaxResults());
        } else {
            params.setStart(0);
        }
        params.setOrderBy("createdAt", SearchParams.Order.ASC);

        AccountType accountType = accountTypeDAO.getTrialAccountType();
        // The trial account type is looked up each call and passed with the period, so the DAO
        // returns account type changes involving the trial type, oldest first.
        return tenantChangeDAO.findByTenantAccountTypeChange(billingPeriod, accountType,
                params);
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    public void saveTenantChange(TenantChange tenantChange) {
        logger.debug("###Entering in save method.");
        // Persists a TenantChange exactly as the caller built it; unlike createTenantChange, it
        // fills in no actor, states or account types.
        tenantChangeDAO.save(tenantChange);
        logger.debug("###Exiting save method.");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public void update(Tenant tenant) {
        logger.debug("###Entering in update method.");
        // Same steps as save, but the merged copy is dropped, so callers keep working with the
        // instance they passed in.
        customFieldService.updateOrCreateCustomField(tenant.getCustomFieldInfo());
        tenant = tenantDAO.merge(tenant);
        logger.debug("###Exiting update method.");
    }

    @Transactional
    public void update(com.pelvaro.cpbm.access.Tenant tenant, BindingResult result) {
        // Validation errors stay in result and nothing is written; the caller has to check
        // result.hasErrors() to learn that the update was skipped.
        beanValidatorService.validate(tenant, result);
        if (result.hasErrors()) {
            logger.debug("###beanValidatorService resulted errors.");
            return;
        }
        update(tenant.getObject());

    }

    @Transactional
    public int getCount(String charRange, String pattern) {
        // Counts tenants that are not removed, filtered by the first character of the name and an
        // optional name prefix. charRange is All, Other, or a hyphenated range such as A-C, and it
        // must not be null.
        if (!charRange.equals("All")) {
            Map<String, Object> parameters = new HashMap<String, Object>();
            String query = null;
            if (charRange.equals("Other")) {
                query = "select count(id) from Tenant where "
                        + "NOT ((SUBSTR(name,1,1) >=:s1Char AND SUBSTR(name,1,1) <=:e1Char) OR "
                        + "(SUBSTR(name,1,1) >=:s2Char AND SUBSTR(name,1,1) <=:e2Char))";

                parameters.put("s1Char", "0");
                parameters.put("e1Char", "9");
                parameters.put("s2Char", "A");
                parameters.put("e2Char", "Z");

            } else {
                // A range such as A-C gives sChar A and eChar C, and the comparison is inclusive
                // on the first character. A value without a hyphen leaves only chars[0], and
                // reading chars[1] then throws.
                String[] chars = charRange.split("-");
                query = "select count(id) from Tenant where SUBSTR(name,1,1) >=:sChar AND SUBSTR(name,1,1) <=:eChar";
                parameters.put("sChar", chars[0]);
                parameters.put("eChar", chars[1]);
            }
            if (pattern != null && pattern.length() > 0) {
                query = query + " AND name like :pattern";
                // The pattern is a prefix match: ac is bound as ac%.
                parameters.put("pattern", pattern + "%");
            }
            query += " AND removed is null";
            return (int) tenantDAO.findCountByQuery(query, parameters);
        } else if (charRange.equals("All") && (pattern != null && pattern.length() > 0)) {
            String query = null;
            Map<String, Object> parameters = new HashMap<String, Object>();
            query = "select count(id) from Tenant where name like :pattern AND removed is null";
            parameters.put("pattern", pattern + "%");
            return (int) tenantDAO.findCountByQuery(query, parameters);
        } else {
            String query = "Select count(*) from Tenant tenant where tenant.removed is null";
            return (int) tenantDAO.findCountByQuery(query, null);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public User getSystemUser(UserService.Handle handle) {
        // System users are users whose username equals the enum constant's name; Handle.ROOT, for
        // example, is looked up by the username ROOT.
        return userDAO.getUserByParam("username", handle.name(), false);
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    public AccountType getTrialAccountType() {
        return accountTypeDAO.getTrialAccountType();
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    public AccountType getDefaultRegistrationAccountType() {
        return accountTypeDAO.getDefaultRegistrationAccountType();
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    public List<AccountType> getAllAccountTypes() {
        return accountTypeDAO.getAllAccountTypes();
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    public List<AccountType> getAllAccountTypes(Integer page, Integer perPage) {
        SearchParams params = new SearchParams();
        if (perPage != null) {
            params.setMaxResults(perPage);
        }
        if (page != null && page > 0) {
            // Same 1-based paging: start = (page - 1) * maxResults, so page 2 with 10 per page
            // starts at row 10.
            params.setStart((page - 1) * params.getMaxResults());
        }
        return accountTypeDAO.getAllAccountTypes(params);
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    public AccountType getAccountTypeByName(String accountTypeName) {
        return accountTypeDAO.getAccountTypeByName(accountTypeName);
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    public AccountType getAccountTypeById(String accountTypeId) {
        // The id is passed to find as a string; an unknown id gives whatever find returns for a
        // missing row.
        return accountTypeDAO.find(accountTypeId);
    }
    
    
    /**
     * The catalog belongs to the channel the tenant registered through, so the tenant needs a
     * source channel.
     */
    public Catalog getTenantCatalog(Tenant tenant){
    
        return tenant.getSourceChannel().getCatalog();
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    public List<AccountType> getSelfRegistrationAccounts() {
        return accountTypeDAO.getSelfRegistrationAccountTypes();
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    public List<AccountType> getSelfRegistrationAccounts(Integer page, Integer perPage) {
        SearchParams params = new SearchParams();
        if (perPage != null) {
            params.setMaxResults(perPage);
        }
        if (page != null && page > 0) {
            params.setStart((page - 1) * params.getMaxResults());
        }
        return accountTypeDAO.getSelfRegistrationAccountTypes(params);
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    public List<AccountType> getManualRegistrationAccountTypes() {
        return accountTypeDAO.getManualRegistrationAccountTypes();
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    public List<AccountType> getManualRegistrationAccountTypes(Integer page, Integer perPage) {
        SearchParams params = new SearchParams();
        if (perPage != null) {
            params.setMaxResults(perPage);
        }
        if (page != null && page > 0) {
            params.setStart((page - 1) * params.getMaxResults());
        }
        return accountTypeDAO.getManualRegistrationAccountTypes(params);
    }

    /**
     * Validates the proxied tenant. If there are errors, the same proxy comes back unchanged so
     * the caller can inspect result. Otherwise the tenant and user are unwrapped, the account is
     * created, and the new tenant is wrapped in a fresh CustomProxy.
     */
    @Transactional
    public com.pelvaro.cpbm.access.Tenant createAccount(com.pelvaro.cpbm.access.Tenant tenant,
            com.pelvaro.cpbm.access.User user, String channelParam, String accountTypeId, BindingResult result) {
        logger.debug("###Entering in createAccount method.");
        beanValidatorService.validate(tenant, result);
        if (result.hasErrors()) {
            logger.debug("###beanValidatorService resulted errors.");
            logger.debug("###Exiting registerTenant method.");
            return tenant;
        }
        Tenant newTenant = createAccount(tenant.getObject(), user.getObject(), channelParam, accountTypeId);
        return (com.pelvaro.cpbm.access.Tenant) CustomProxy.newInstance(newTenant);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public Tenant createAccount(Tenant tenant, User owner, String channelParam, String accountTypeId) {
        logger.debug("###Entering in registerTenant method.");

        // The account type is resolved before createTenant, because createTenant derives the spend
        // limit and max users from it. A null accountTypeId keeps whatever type the tenant already
        // carries.
        if (accountTypeId != null) {
            AccountType accountType = accountTypeDAO.find(accountTypeId);
            tenant.setAccountType(accountType);
        }
        createTenant(tenant, channelParam);
        try {
            // A statement that already exists is logged and ignored, so creation continues with
            // the owner.
            billingAdminService.initialize(tenant);
        } catch (StatementAlreadyProvisionedException e) {
            logger.debug("###AccountStatement has already been initialized.", e);
        }
        // The owner is created inside the tenant before setOwner runs, because setOwner rejects
        // non-root users of other tenants.
        userService.createUserInTenant(owner, tenant);
        setOwner(tenant, owner);
        // update and the later save both write custom fields and merge the tenant; in between, the
        // channel and the owner are saved with their new associations.
        update(tenant);

        channelService.updateChannel(tenant.getSourceChannel());
        userService.update(tenant.getOwner());
        save(tenant);
        // Activation is queued instead of applied: the workflow service receives a transaction
        // from the tenant's current state to ACTIVE.
        TenantStateChangeTransaction tenantStateChangeTransaction = new TenantStateChangeTransaction(tenant,
                tenant.getState(), Tenant.State.ACTIVE);
        logger.debug("About to Trigger the transaciton to activate the account : " + tenant.getAccountId());
        businessTransactionService.trigger(tenantStateChangeTransaction);

        logger.debug("###Exiting registerTenant method.");
        return tenant;
    }

    /**
     * {@inheritDoc}
     */
    public List<AccountType> getAllowedTargetAccountTypes(AccountType sourceAccountType) {
        // Null paging leaves SearchParams at its defaults.
        return getAllowedTargetAccountTypes(sourceAccountType, null, null);
    }

    /**
     * {@inheritDoc}
     */
    public List<AccountType> getAllowedTargetAccountTypes(AccountType sourceAccountType, Integer page, Integer perPage) {
        SearchParams params = new SearchParams();
        if (perPage != null) {
            params.setMaxResults(perPage);
        }
        if (page != null && page > 0) {
            params.setStart((page - 1) * params.getMaxResults());
        }
        List<AccountType> targetAccountTypes = new ArrayList<AccountType>();
        List<AllowedConversion> allowedConversions = allowedConversionDAO
                .findAllowedConversionsBySourceAccountType(sourceAccountType, params);
        for (AllowedConversion allowedConversion : allowedConversions) {
            // Only the target side of each allowed conversion is collected, in the DAO's order.
            targetAccountTypes.add(allowedConversion.getTargetAccountType());
        }
        return targetAccountTypes;
    }

    /**
     * {@inheritDoc}
     */
    public List<AccountType> getAllowedTargetAccountTypes(Tenant tenant) {
        return getAllowedTargetAccountTypes(tenant, null, null);
    }

    /**
     * {@inheritDoc}
     */
    public List<AccountType> getAllowedTargetAccountTypes(Tenant tenant, Integer page, Integer perPage) {
        // Asks for at most one NEW or RUNNING account type conversion transaction of the tenant
        // (page 1, size 1); finding one means a conversion is already in progress.
        List<BusinessTransaction> existingConversions = businessTransactionService.getBusinessTransactions(tenant
                .getId(), BusinessTransaction.Type.tenantAccountTypeConversion, new BusinessTransaction.State[] {
                BusinessTransaction.State.NEW, BusinessTransaction.State.RUNNING }, 1, 1);
        // A NEW tenant, or one with a conversion already in progress, gets an empty list, so no
        // second conversion can be offered.
        if (Tenant.State.NEW == tenant.getState() || (existingConversions != null && existingConversions.size() > 0)) {
            return new ArrayList<AccountType>();
        }
        SearchParams params = new SearchParams();
        if (perPage != null) {
            params.setMaxResults(perPage);
        }
        if (page != null && page > 0) {
            params.setStart((page - 1) * params.getMaxResults());
        }

        List<AccountType> targetAccountTypes = new ArrayList<AccountType>();
        List<AllowedConversion> allowedConversions = allowedConversionDAO
                .findAllowedConversionsBySourceAccountType(tenant.getAccountType(), params);
        List<PendingChange> pendingConversionsForApproval = getPendingConversions(tenant);
        // If there are any pending conversions not yet applied,
        // then return an empty list
        if (pendingConversionsForApproval == null || pendingConversionsForApproval.isEmpty()) {
            for (AllowedConversion allowedConversion : allowedConversions) {
                targetAccountTypes.add(allowedConversion.getTargetAccountType());
            }
        }
        return targetAccountTypes;
    }

    /**
     * {@inheritDoc}
     */
    public List<PendingChange> getPendingChangesForApproval(Tenant tenant) {
        return getPendingChangesForApproval(tenant, null, null);
    }

    /**
     * {@inheritDoc}
     */
    public List<PendingChange> getPendingChangesForApproval(Tenant tenant, Integer page, Integer perPage) {
        // Open changes are those with a null approved date, newest first. Conversion entries get
        // their target AccountType loaded from the stored id, so callers can display it.
        SearchParams params = new SearchParams();
        if (perPage != null) {
            params.setMaxResults(perPage);
        }
        if (page != null && page > 0) {
            params.setStart((page - 1) * params.getMaxResults());
        }
        params.setOrderBy("createDate", SearchParams.Order.DESC);
        List<PendingChange> pendingChangesForApproval = pendingChangeDAO.findAllByTenantAndApprovedDate(tenant, null,
                params);
        for (PendingChange pendingChange : pendingChangesForApproval) {
            if (pendingChange.getChangeType() == PendingChange.ChangeType.CONVERT_ACCOUNT_TYPE) {
                pendingChange.setTargetAccountType(accountTypeDAO.find(pendingChange.getTargetAccountTypeId()));
            }
        }
        return pendingChangesForApproval;
    }

    /**
     * {@inheritDoc}
     */
    public List<PendingChange> getPendingConversions(Tenant tenant) {
        // Unpaged variant: it goes through the overload that filters by change type and sets no
        // createDate ordering.
        return getPendingChangesForApproval(tenant, PendingChange.ChangeType.CONVERT_ACCOUNT_TYPE);
    }

    /**
     * {@inheritDoc}
     */
    public List<PendingChange> getPendingConversions(Tenant tenant, Integer page, Integer perPage) {
        return getPendingChangesForApproval(tenant, PendingChange.ChangeType.CONVERT_ACCOUNT_TYPE, page, perPage);
    }

    /**
     * {@inheritDoc}
     */
    public List<PendingChange> getPendingChangesForApproval(Tenant tenant, PendingChange.ChangeType changeType) {
        List<PendingChange> pendingChangesForApproval = pendingChangeDAO.findAllByTenantAndApprovedDate(tenant, null,
                changeType);
        for (PendingChange pendingChange : pendingChangesForApproval) {
            if (pendingChange.getChangeType() == PendingChange.ChangeType.CONVERT_ACCOUNT_TYPE) {
                pendingChange.setTargetAccountType(accountTypeDAO.find(pendingChange.getTargetAccountTypeId()));
            }
        }
        return pendingChangesForApproval;
    }

    /**
     * {@inheritDoc}
     */
    public List<PendingChange> getPendingChangesForApproval(Tenant tenant, PendingChange.ChangeType changeType,
            Integer page, Integer perPage) {
        SearchParams params = new SearchParams();
        if (perPage != null) {
            params.setMaxResults(perPage);
        }
        if (page != null && page > 0) {
            params.setStart((page - 1) * params.getMaxResults());
        }
        params.setOrderBy("createDate", SearchParams.Order.DESC);
        List<PendingChange> pendingChangesForApproval = pendingChangeDAO.findAllByTenantAndApprovedDate(tenant, null,
                changeType, params);
        for (PendingChange pendingChange : pendingChangesForApproval) {
            if (pendingChange.getChangeType() == PendingChange.ChangeType.CONVERT_ACCOUNT_TYPE) {
                pendingChange.setTargetAccountType(accountTypeDAO.find(pendingChange.getTargetAccountTypeId()));
            }
        }
        return pendingChangesForApproval;
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    @Deprecated
    public void actOnPendingChange(Tenant tenant, String pendingChangeId, PendingChange.State changeStateTo, String memo)
            throws TenantStateChangeFailedException {
        // If approved, handle the change here, if rejected, notify the tenant
        PendingChange pendingChange = pendingChangeDAO.find(pendingChangeId);
        // For an approved conversion of a trial tenant, the trial is first marked CONVERTED, its
        // usage is reset and the tenant is moved to ACTIVE; a failed state change is only logged.
        // convertAccountType then checks isTrial on the still-unchanged type and runs its own
        // trial steps, including ending promotions.
        if (changeStateTo == PendingChange.State.APPROVED) {
            if (pendingChange.getChangeType() == PendingChange.ChangeType.CONVERT_ACCOUNT_TYPE
                    && pendingChange.getTargetAccountTypeId() != null) {
                if (tenant.getAccountType().isTrial()) {
                    tenant.getTrialAccount().setState(TrialAccount.State.CONVERTED);
                    tenant.getTrialAccount().setLastChange(new Date());
                    resetTrialUsage(tenant);
                    try {
                        changeState(tenant.getUuid(), "ACTIVE", null, "Converted Trial to On Demand");
                    } catch (TenantStateChangeFailedException e) {
                        logger.info("Account already active");
                    }
                }
                convertAccountType(tenant, pendingChange);
            } else if (pendingChange.getChangeType() == PendingChange.ChangeType.CHANGE_PAYMENT_INFO) {
                // A payment info change copies the target payment info onto the tenant's extra
                // information and saves the tenant.
                tenant.getTenantExtraInformation().setPaymentInfo(pendingChange.getTargetPaymentInfo());
                save(tenant);
            }
            // The effective change date is stamped for every approved change, including one that
            // matched neither branch above.
            tenant.getTenantExtraInformation().setPaymentInfoEffectiveChangeDate(new Date());
            // Save the tenant here after work is done
            update(tenant);
        } else {
            // publish a request rejected event carrying the denial reason
            publishRejetPendingChangeEvent(tenant, pendingChange, memo);
        }
        // Whatever the decision, the pending change records the actor, the time, the new state and
        // the memo. On rejection the same memo is sent as the reason in the event.
        pendingChange.setStateChangedBy(actorService.getActor());
        pendingChange.setStateChangedAt(new Date());
        pendingChange.setState(changeStateTo);
        pendingChange.setMemo(memo);

        pendingChangeDAO.save(pendingChange);
    }

    /**
     * Builds the rejection event. The change-type label is localised in the owner's locale:
     * conversions use label.change.account.type.title, and every other type uses the payment info
     * title.
     */
    private void publishRejetPendingChangeEvent(Tenant tenant, PendingChange pendingChange, String memo) {
        String changeType = null;
        if (pendingChange.getChangeType() == PendingChange.ChangeType.CONVERT_ACCOUNT_TYPE) {
            changeType = messageSource.getMessage("label.change.account.type.title", null, tenant.getOwner()
                    .getLocale());
        } else {
            changeType = messageSource.getMessage("ui.edit.payment.info.title", null, tenant.getOwner().getLocale());
        }
        // The event always carries the name REJECTED, even though actOnPendingChange calls this
        // for every state other than APPROVED.
        context.publishEvent(new PortalEvent(tenant, actorService.getActor(), new PendingChangeRejected(
                tenant.getOwner(), PendingChange.State.REJECTED.name(), changeType, memo)));
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public void convertAccountType(Tenant tenant, PendingChange pendingChange) {
        // Applies an approved conversion at once. The limits, payment settings and connector
        // controls are computed while the tenant still has its old type and limits; only then is
        // the type swapped, so createTenantChange can record old and new.
        if (tenant.getAccountType().isTrial()) {
            tenant.getTrialAccount().setState(TrialAccount.State.CONVERTED);
            tenant.getTrialAccount().setLastChange(new Date());
            resetTrialUsage(tenant);
            promotionService.terminateTenantPromotion(tenant);
        }
        // The old state and type are captured before anything changes, because createTenantChange
        // reads the new values from the tenant.
        Tenant.State oldState = tenant.getState();
        AccountType oldAccountType = tenant.getAccountType();
        AccountType targetAccountType = accountTypeDAO.find(pendingChange.getTargetAccountTypeId());
		tenant.setSpendLimit(getMaxSpendLimit(tenant,targetAccountType));
		setMaxUserForConversion(tenant, targetAccountType);
        tenant.getTenantExtraInformation().setPaymentInfo(pendingChange.getTargetPaymentInfo());
        // The first supported payment mode of the target type becomes the tenant's mode, so the
        // target type must list at least one.
        tenant.getTenantExtraInformation().setPaymentMode(targetAccountType.getSupportedPaymentModes().get(0));
        // Each enabled connector receives the target type's controls for the tenant and its
        // eligible users before the type is changed.
        convertControlsForTenantAndUsers(tenant, targetAccountType);
        tenant.setAccountType(targetAccountType);
        save(tenant);
		// AccountConverted carries the new type's name, since setAccountType has already run.
		context.publishEvent(new PortalEvent(tenant, actorService.getActor(), 
				new AccountConverted(tenant.getUuid(), tenant.getAccountType().getName())));
        createTenantChange(tenant, oldState, oldAccountType, TenantChange.Action.CONVERTED.toString(), null,
                "Account conversion approved. Converted");
    }

    /**
     * For each enabled connector, fetches the target type's control map for that service instance
     * and pushes it to the tenant account, then to each enabled non-owner user who holds
     * authorities on that instance's service. A failure for one user is logged and skipped; a
     * failure at the account level propagates.
     */
    private void convertControlsForTenantAndUsers(Tenant tenant, AccountType targetAccountType) {
        List<BaseConnector> mySignedUpServices = getConnectorsOfEnabledServices(tenant);
        Iterator<BaseConnector> connectorIterator = mySignedUpServices.iterator();

        while (connectorIterator.hasNext()) {
            // Update Acct Level Controls
            BaseConnector baseconnector = connectorIterator.next();
            if (baseconnector != null) {
                Connector connector = (Connector) baseconnector;
                // Each connector is cast to CloudConnector to read its instance uuid, which then
                // keys both the control lookup and the ServiceInstance lookup.
                String serviceInstanceUuid = ((CloudConnector) connector).getServiceInstanceConfiguration()
                        .getInstanceUUID();
                Map<String, String> controls = serviceInstanceConfigurerService.getConfiguration(targetAccountType,
                        serviceInstanceUuid);
                // A null or empty control map leaves the account untouched, and the same test
                // below also skips the users.
                if (controls != null && controls.size() > 0) {
                    logger.debug("###Updating Service Controls based on source account type for: "
                            + tenant.getAccontHolderName());
                    ((CloudConnector) connector).getAccountLifeCycleHandler().setControls(tenant, controls);
                }

                // Update user Level Controls
                List<User> usersToRegister = tenant.getUsers();
                ServiceInstance serviceInstance = serviceInstanceDao.getServiceInstance(serviceInstanceUuid);
                com.galvedex.model.Service serviceObject = serviceInstance.getService();
                for (User user : usersToRegister) {
                    try {
                        // The owner is skipped, as in enableServiceForTenant, where the owner
                        // counts as signed up through the tenant-level registration.
                        if (!user.equals(tenant.getOwner()) && user.isEnabled()) {
                            if (user.getAuthorities(serviceObject).size() > 0) {
                                if (controls != null && controls.size() > 0) {
                                    connector.getUserLifeCycleHandler().setControls(user, controls);
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.error("Error in ULH for user" + user.getId() + e);
                    }
                }
            }
        }
    }
	
	/**
	 * Keeps the larger of the tenant's current spend limit and the target type's credit exposure
	 * limit in the tenant's currency. Current 500 with target 1000 gives 1000; current 2000 with
	 * target 1000 keeps 2000; if either is null, the result is null.
	 */
	private BigDecimal getMaxSpendLimit(Tenant sourceTenant, AccountType targetAccType) {
	    BigDecimal sourceAccSpendLimit = sourceTenant.getSpendLimit();
	    BigDecimal targetAccTypeSpendLimit = targetAccType.getLimitCreditExposure(sourceTenant.getCurrency().getCurrencyCode());
	    BigDecimal spendLimit = null;
	    
	    if (sourceAccSpendLimit != null && targetAccTypeSpendLimit != null) {
	    	spendLimit = sourceAccSpendLimit.max(targetAccTypeSpendLimit);              
	    }
	    return spendLimit;
	}

    /**
     * {@inheritDoc}
     */
    @Transactional
    public AccountType getAccountTypeByPaymentMode(PaymentMode paymentMode) {
        // Scans all account types and returns the last one whose supported payment modes contain
        // paymentMode, or null if none does; when several match, list order decides.
        AccountType accountType = null;
        List<AccountType> accountTypes = getAllAccountTypes();
        for (AccountType at : accountTypes) {
            if (at.getSupportedPaymentModes().contains(paymentMode)) {
                accountType = at;
            }
        }
        return accountType;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unused")
    public void processPendingChanges(Tenant tenant) {
        // Fetches the tenant's pending changes for the current date and applies each conversion at
        // once. Payment info changes are left alone, and no pending change has its state updated
        // here.
        List<PendingChange> pendingChanges = pendingChangeDAO.findAllByTenantAndTargetDate(tenant, new Date());
        for (PendingChange pendingChange : pendingChanges) {
            if (pendingChange.getChangeType() == PendingChange.ChangeType.CONVERT_ACCOUNT_TYPE) {
                convertAccountType(tenant, pendingChange);
            } else if (pendingChange.getChangeType() == PendingChange.ChangeType.CHANGE_PAYMENT_INFO) {
                // nothing to do for payment info changes here
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public TenantChange findTenantConversionByAccountType(Tenant tenant, AccountType accountType) {
        return tenantChangeDAO.findByTenantAccountTypeChange(tenant, accountType);
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    public TenantChange getMostRecentTenantStateChange(Tenant tenant) {
        // Returns the first element of findAllByStateChangeDesc, or null when that list is null or
        // empty.
        List<TenantChange> tenantChanges = tenantChangeDAO.findAllByStateChangeDesc(tenant);
        TenantChange mostRecentChange = null;
        if (tenantChanges != null && !tenantChanges.isEmpty()) {
            mostRecentChange = tenantChanges.get(0);
        }
        return mostRecentChange;
    }

    /**
     * {@inheritDoc}
     */
    public List<TenantChange> getStateChanges(Tenant tenant) {
        return tenantChangeDAO.findAllByStateChangeDesc(tenant);
    }

    /**
     * {@inheritDoc}
     */
    public List<TenantChange> getStateChanges(Tenant tenant, Integer page, Integer perPage) {
        SearchParams params = new SearchParams();
        if (perPage != null) {
            params.setMaxResults(perPage);
        }
        if (page != null && page > 0) {
            params.setStart((page - 1) * params.getMaxResults());
        }
        return tenantChangeDAO.findAllByStateChangeDesc(tenant, params);
    }

    /**
     * {@inheritDoc}
     */

    public DepositRecord getDepositRecordByTenant(Tenant tenant) {
        return depositRecordDAO.findByTenant(tenant);
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    public List<Tenant> getNotionalBillingTenants(Integer page, Integer perPage) {
        SearchParams params = new SearchParams();
        if (perPage != null) {
            params.setMaxResults(perPage);
        }
        if (page != null && page > 0) {
            params.setStart((page - 1) * params.getMaxResults());
        }
        // Selects tenants through the account type association on its notionalBilling flag, with
        // the paging built above.
        String query = "from Tenant tenant where tenant.accountType.notionalBilling=true ";
        return tenantDAO.findByQuery(query, null, params);
    }

    /**
     * {@inheritDoc}
     * 
     */
    @SuppressWarnings("unused")
    @Transactional
    public void convertAccountType(Tenant tenant, BillingInfo billingInfo, java.math.BigDecimal initialPayment,
            String accountTypeName, Map<String, String> browserDetails) throws TenantStateChangeFailedException {
        logger.debug("###Entering in convertAccountType"
                + "(Tenant, BillingInfo, BigDecimal, String, Map<String, String>) method.");
        // NEW tenants cannot convert; AccountConversionFailedException is thrown before any card
        // or event work.
        if (Tenant.State.NEW == tenant.getState()) {
            throw new AccountConversionFailedException("Account Covnersion is not allowed when it is in NEW state.");
        }
        AccountType accountType = getAccountTypeByName(accountTypeName);

        CreditCard creditCard = billingInfo.getCreditCard();
        String paymentInfo = billingInfo.getPaymentInfo();
        // The card goes to the payment gateway only when it has a number; otherwise the gateway is
        // not contacted.
        if (creditCard != null && creditCard.getCreditCardNumber() != null) {
            createOrUpdateBillingInfo(tenant, creditCard);
        }

        // Target types with manual activation publish a CorporateAccountRequestEvent. With browser
        // details it carries the userAgent, referer and remoteAddress values; without them it uses
        // the flag constructor.
        if (accountType.isManualActivation()) {
            if (browserDetails != null) {
                context.publishEvent(new PortalEvent(tenant, actorService.getActor(),
                        new CorporateAccountRequestEvent(tenant.getUuid(), tenant.getOwner().getUuid(), browserDetails
                                .get("userAgent"), browserDetails.get("referer"), browserDetails.get("remoteAddress"))));
            } else {
                context.publishEvent(new PortalEvent(tenant, actorService.getActor(),
                        new CorporateAccountRequestEvent(tenant.getUuid(), tenant.getOwner().getUuid(), true)));
            }
        }
        // The conversion itself is only queued, with the target type and the payment info. The
        // tenant's account type is not changed by this method.
        TenantAccountTypeConversionTransaction tatcTransaction = new TenantAccountTypeConversionTransaction(
                tenant, accountType, paymentInfo);
        logger.trace("About to save the business transaciton to change account type "
                + "for : " + tenant.getAccountId());
        businessTransactionService.trigger(tatcTransaction);

        logger.debug("###Exiting in convertAccountType"
                + "(Tenant, BillingInfo, BigDecimal, String, Map<String, String>) method.");
    }

    /**
     * Does nothing without a configured gateway. A tenant the gateway does not know is registered
     * with the cleaned card serialised as JSON, and the tenant is then updated. A known tenant
     * gets its card and, if present, the card's address updated separately.
     */
    private void createOrUpdateBillingInfo(Tenant tenant, CreditCard creditCard) {
        PaymentGatewayService paymentGatewayService = (PaymentGatewayService) connectorManagementService
                .getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType.PAYMENT_GATEWAY);
        if (paymentGatewayService != null) {
            if (!paymentGatewayService.isAccountExistInPaymentGateway(tenant)) {
                // The number is cleaned before serialisation so the gateway receives the digits
                // without the first kind of separator found.
                creditCard.setCreditCardNumber(removeExtraCharactersFromCC(creditCard.getCreditCardNumber()));
                // JSONObject.fromObject serialises the card's bean properties into the JSON sent
                // with the registration.
                JSONObject creditCardJson = JSONObject.fromObject(creditCard);
                paymentGatewayService.getAccountLifeCycleHandler().register(tenant, creditCardJson);
                update(tenant);
            } else {
                if (creditCard != null) {
                    creditCard.setCreditCardNumber(removeExtraCharactersFromCC(creditCard.getCreditCardNumber()));
                    paymentGatewayService.updateCreditCard(tenant, creditCard);
                }
                if (creditCard.getCreditCardAddress() != null) {
                    paymentGatewayService.updateBillingAddress(tenant, creditCard.getCreditCardAddress());
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public TenantChange getMostRecentTenantAccountTypeConversion(Tenant tenant) {
        List<TenantChange> tenantChanges = tenantChangeDAO.findAllByAccountTypeChangeDesc(tenant);
        TenantChange mostRecentChange = null;
        if (tenantChanges != null && !tenantChanges.isEmpty()) {
            mostRecentChange = tenantChanges.get(0);
        }
        return mostRecentChange;
    }

    /**
     * Only manual-activation account types act here: the new payment info is queued as a
     * PaymentInfoChangeTransaction, and a corporate account request event follows. For any other
     * type the call changes nothing.
     */
    @Transactional
    public void editPaymentInfo(Tenant tenant, String paymentInfo, Map<String, String> browserDetails) {
        logger.debug("###Entering in editPaymentInfo(Tenant, String, Map<String, String>) method.");
        AccountType accountType = tenant.getAccountType();
        if (accountType.isManualActivation()) {
            PaymentInfoChangeTransaction paymentInfoChangeTransaction = new PaymentInfoChangeTransaction(tenant,
                    paymentInfo);
            logger.trace("About to save the business transaciton to change payment info for : " + tenant.getAccountId());
            businessTransactionService.trigger(paymentInfoChangeTransaction);
            if (browserDetails != null) {
                context.publishEvent(new PortalEvent(tenant, actorService.getActor(),
                        new CorporateAccountRequestEvent(tenant.getUuid(), tenant.getOwner().getUuid(), browserDetails
                                .get("userAgent"), browserDetails.get("referer"), browserDetails.get("remoteAddress"))));
            } else {
                context.publishEvent(new PortalEvent(tenant, actorService.getActor(),
                        new CorporateAccountRequestEvent(tenant.getUuid(), tenant.getOwner().getUuid(), true)));
            }
        }
        logger.debug("###Exiting in editPaymentInfo(Tenant, String, Map<String, String>) method.");
    }

    /**
     * {@inheritDoc}
     */
    public void validateUserLimit(Tenant tenant, Long userLimit) throws UserLimitServiceException {
        // Accepts -1, meaning unlimited, or a positive limit no smaller than the current user
        // count. With 5 users, 3 fails, 5 and 10 pass, -1 passes, and -2 fails; 0 always fails
        // with its own message. userLimit must not be null.
        int usersInTenant = userService.count(null, null, tenant.getId().toString(), null);
        if (userLimit.equals(new Long(0))) {
            throw new UserLimitServiceException(messageSource.getMessage("js.errors.accounttype.maxuser.zeroerror",
                    null, tenant.getOwner().getLocale()));
        } else if ((userLimit > 0 && userLimit < (new Long(usersInTenant))) || userLimit < -1) {
            throw new UserLimitServiceException(messageSource.getMessage("js.errors.accounttype.maxuser.limiterror",
                    null, tenant.getOwner().getLocale()));
        }
    }

    /**
     * Loads every tenant and keeps the non-empty suffixes of tenants that are not removed, in DAO
     * order; two tenants with the same suffix give two entries.
     */
    public List<String> getSuffixList() {
        logger.debug("###Entering in getSuffixList method.");
        List<Tenant> tenantList = tenantDAO.findAll(null);
        ArrayList<String> suffixList = new ArrayList<String>();
        for (Tenant tenant : tenantList) {
            String suffix = tenant.getUsernameSuffix();
            if (suffix != null && !suffix.equals("") && tenant.getRemoved() == null) {
                suffixList.add(suffix);
            }
        }
        logger.debug("###Exiting in getSuffixList method.");
        return suffixList;
    }

    // -1 stands for an unlimited number of users
    private void setMaxUserForConversion(Tenant tenant, AccountType targetAccountType) {
    	// Takes the larger of the two limits unless either one is unlimited, in which case the
    	// tenant becomes unlimited. 10 and 25 give 25, 50 and 25 keep 50, and 10 and -1 give -1.
    	// Both max-user values must be non-null.
    	int userLimitOfTenant = tenant.getMaxUsers().intValue();
    	int targetAccountTypeUserLimit = targetAccountType.getMaxUsers().intValue();
    	Long newMaxUsers = null;
    	if(userLimitOfTenant != -1 && targetAccountTypeUserLimit != -1){
    		newMaxUsers = (userLimitOfTenant > targetAccountTypeUserLimit) ? (new Long(userLimitOfTenant)) : (new Long(targetAccountTypeUserLimit)); 
    	}else {
    		newMaxUsers = new Long(-1L);
    	}
    	tenant.setMaxUsers(newMaxUsers);
    }
    
    /**
     * Builds an HQL query over tenants that are not removed, adding one AND clause per non-blank
     * filter and binding each value as a named parameter. Unlike buildCrietria, state may be an
     * ordinal or an enum name, and filterBy in searchVar is an ordinal into Tenant.State.values().
     */
    @Override
    @Transactional
    @Deprecated
    public List<Tenant> list(int page, int perPage, final String q, String orderBy, boolean isAscending,
            String state, final String sourceChannelId, final String accountTypeId, final String currencyCode,
            final String suffix, final Map<String, String> searchVar, final String charRange, final String pattern) {

        Map<String, Object> parameters = new HashMap<String, Object>();
        String query = "FROM Tenant WHERE removed is null ";
        SearchParams searchParams = new SearchParams();
        if (StringUtils.isNotBlank(q)) {
            // q is a substring match across uuid, name, account id, memo and suffix: ac is bound
            // as %ac%.
            parameters.put("q", '%' + q + '%');
            query = query
                    + "AND (uuid LIKE :q OR name LIKE :q OR accountId LIKE :q OR memo LIKE :q OR usernameSuffix LIKE :q) ";
        }
        if (StringUtils.isNotBlank(state)) {
            try{
                // A numeric state is an index into Tenant.State.values(), so 0 selects the first
                // declared state. A non-numeric string is used as the enum name, and an unknown
                // name is logged and the state filter dropped.
                int stateInt = Integer.parseInt(state);
                state = Tenant.State.values()[stateInt].name();
            }catch(NumberFormatException e){
                logger.trace("State received as string. Proceeding");
            }
            try{
                parameters.put("state", Tenant.State.valueOf(state));
                query = query + "AND state =:state ";
            }catch(Exception e){
                logger.error(" Invalid State received. Proceeding");
            }
        }
        if (StringUtils.isNotBlank(sourceChannelId)) {
            // Channel and account type ids are parsed as longs, so a non-numeric id throws
            // NumberFormatException out of the method.
            parameters.put("sourceChannel", Long.parseLong(sourceChannelId));
            query = query + "AND sourceChannel.id =:sourceChannel ";
        }
        if (StringUtils.isNotBlank(accountTypeId)) {
            parameters.put("accountType", Long.parseLong(accountTypeId));
            query = query + "AND accountType.id =:accountType ";
        }
        if (StringUtils.isNotBlank(currencyCode)) {
            parameters.put("currencyCode", currencyCode);
            query = query + "AND currency.currencyCode =:currencyCode ";
        }
        if (StringUtils.isNotBlank(suffix)) {
            parameters.put("suffix", suffix);
            query = query + "AND usernameSuffix =:suffix ";
        }
        // Modify query based on the parameters passed in the search Table
        if (searchVar != null && searchVar.size() > 0) {
            List<String> predicates = new ArrayList<String>();
            // Both this entry and accountTypeId bind :accountType. When both are given, the later
            // put wins, and both clauses compare against the searchVar value.
            if (searchVar.containsKey("accountType")) {
                String accountType = searchVar.get("accountType");
                String predicate = " (accountType.id = :accountType) ";
                predicates.add(predicate);
                parameters.put("accountType", Long.parseLong(accountType));
            }
            if (searchVar.containsKey("filterBy")) {
                String filterBy = searchVar.get("filterBy");
                String predicate = " (state = :state) ";
                // All adds no state predicate; any other value is read as an ordinal, and an
                // out-of-range or non-numeric value throws.
                if (!filterBy.equalsIgnoreCase("All")) {
                	parameters.put("state", Tenant.State.values()[Integer.parseInt(filterBy)]); 
                	predicates.add(predicate);
                }
            }
            
            if (searchVar.containsKey("fieldName")) {
                String fieldName = searchVar.get("fieldName");
                // Matches owners whose first name, last name or username starts with the value,
                // ignoring case.
                String predicate = " (lower(owner.firstName) like lower(:fieldName) or lower(owner.lastName) like lower(:fieldName) or lower(owner.username) like lower(:fieldName)) ";
                predicates.add(predicate);
                parameters.put("fieldName", fieldName + "%");
            }

            if (searchVar.containsKey("accountId")) {
                String accountId = searchVar.get("accountId");
                String predicate = " (accountId = :accountId) ";
                predicates.add(predicate);
                parameters.put("accountId", accountId);
            }

            if (searchVar.containsKey("name")) {
                String searchName = searchVar.get("name");
                String predicate = " (lower(name) like lower(:searchName)) ";
                predicates.add(predicate);
                // Name search is a substring match that ignores case, unlike the pattern filter
                // below, which is a prefix match.
                parameters.put("searchName", "%" + searchName + "%");
            }
            
            if(searchVar.containsKey("sfdcId")){
                    String sfdcId = searchVar.get("sfdcId");
                    String predicate = " (sfdcId = :sfdcId)";
                    predicates.add(predicate);
                    parameters.put("sfdcId", sfdcId);
            }

            // The collected predicates are joined with and after one leading AND; with none
            // collected, the query is unchanged.
            if (!predicates.isEmpty()) {
                query = query + " AND " + StringUtils.join(predicates.toArray(), " and ");
            }
        }

        if (StringUtils.isNotBlank(charRange)) {
            if (charRange.equals("All")) {
                if (StringUtils.isNotBlank(pattern)) {
                    query = query + " AND name like :pattern ";
                    parameters.put("pattern", pattern + "%");
                }
            } else {
                // The character range rules are the same as in getCount: Other excludes names
                // starting with 0-9 or A-Z, and a hyphenated range compares the first character
                // inclusively.
                if (charRange.equals("Other")) {
                    query = query
                            + " AND NOT ((SUBSTR(name,1,1) >=:s1Char AND SUBSTR(name,1,1) <=:e1Char)"
                            + " OR (SUBSTR(name,1,1) >=:s2Char AND SUBSTR(name,1,1) <=:e2Char)) ";

                    parameters.put("s1Char", "0");
                    parameters.put("e1Char", "9");
                    parameters.put("s2Char", "A");
                    parameters.put("e2Char", "Z");

                } else {
                    String[] chars = charRange.split("-");
                    query = query + " AND SUBSTR(name,1,1) >=:sChar AND SUBSTR(name,1,1) <=:eChar ";
                    parameters.put("sChar", chars[0]);
                    parameters.put("eChar", chars[1]);
                }
                if (StringUtils.isNotBlank(pattern)) {
                    query = query + " AND name like :pattern";
                    parameters.put("pattern", pattern + "%");
                }
            }
        }

        // only plain property names may be appended to the query
        if (StringUtils.isNotBlank(orderBy) && orderBy.matches("[\\w.,]+")) {
            // orderBy may name several properties separated by commas, such as name,accountId; the
            // ASC or DESC added here applies only to the last of them.
            query = query + " ORDER BY " + orderBy;
            if (isAscending) {
                query = query + " ASC";
            } else {
                query = query + " DESC";
            }
        }

        // Paging applies only when both page and perPage are at least 1; page 2 with perPage 25
        // gives offset 25. Otherwise SearchParams keeps its defaults.
        if (page >= 1 && perPage >= 1) {
            int offset = (page - 1) * perPage;
            searchParams.setStart(offset);
            searchParams.setMaxResults(perPage);
        }
        return tenantDAO.findByQuery(query, parameters, searchParams);
    }

    /**
     * Uses the same buildCrietria filters as listTenants, so a count and a listing called with the
     * same filters describe the same rows.
     */
    @Transactional
    public int count(final String q, final String state, final String sourceChannelId, final String accountTypeId,
            final String currencyCode, final String suffix, Map<String, String> searchVar, String charRange,
            String pattern) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        String query = "SELECT COUNT(*) FROM Tenant WHERE removed is null ";
        query = buildCrietria(q,  state,  sourceChannelId,  accountTypeId,
                 currencyCode,  suffix,  searchVar,  charRange,
                 pattern,  parameters,  query);
        
        return (int) tenantDAO.findCountByQuery(query, parameters);
    }
    
    /**
     * Counts tenant handles, not tenants, and leaves out handles of the system tenant. A tenant
     * with several handles is counted once per handle, and a blank instance uuid counts handles on
     * every instance.
     */
    @Transactional
    public int count(String state, String serviceInstanceUUID) {
        Tenant systemTenant = getSystemTenant();
        Map<String, Object> parameters = new HashMap<String, Object>();
        // getSystemTenant throws when the system tenant is missing, so this count needs it to
        // exist.
        String query = "SELECT COUNT(*) FROM TenantHandle where tenant !=:systemTenant ";
        parameters.put("systemTenant", systemTenant);
        if (StringUtils.isNotBlank(state)) {
            try{
                int stateInt = Integer.parseInt(state);
                state = Tenant.State.values()[stateInt].name();
            }catch(NumberFormatException e){
                logger.trace("State received as string. Proceeding");
            }
            try{
                parameters.put("state", Tenant.State.valueOf(state));
                query = query + "AND tenant.state =:state ";
            }catch(Exception e){
                logger.error(" Invalid State received. Proceeding");
            }
        }
        if (StringUtils.isNotBlank(serviceInstanceUUID)) {
            parameters.put("serviceInstanceUUID", serviceInstanceUUID);
            query = query + "AND serviceInstanceId =:serviceInstanceUUID ";
        }
        return (int) tenantHandleDAO.findCountByQuery(query, parameters);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    @PostAuthorize("returnObject == null or hasPermission(returnObject, 'read')")
    public Tenant get(final String uuid) throws NoSuchTenantException {
        // A blank uuid, a failed lookup and no match all end in NoSuchTenantException. Removed
        // tenants are excluded, and PostAuthorize then checks read permission on the tenant
        // returned.
        if (StringUtils.isNotBlank(uuid)) {
            Tenant tenant = null;
            try {
                tenant = getTenantByParam("uuid", uuid, false);
            } catch (Exception e) {
                throw new NoSuchTenantException(e.getMessage());
            }
            if (tenant != null) {
                return tenant;
            }
        }
        throw new NoSuchTenantException("No Such Tenant");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public Tenant getTenantByParam(String paramName, Object paramValue, boolean includeDeleted)
            throws NoSuchTenantException {
        
        // A blank name or a null value goes straight to the final NoSuchTenantException without
        // querying.
        if (StringUtils.isNotBlank(paramName) && paramValue != null && paramValue != "") {
            // An id given as a string is converted to Long so the criterion matches the numeric
            // column; a non-numeric string becomes NoSuchTenantException.
            if(paramName.equals("id") && paramValue.getClass().getName() == "java.lang.String"){
                try{
                    paramValue = new Long(paramValue.toString());
                }catch(NumberFormatException e){
                    throw new NoSuchTenantException(e.getMessage());
                }
            }
            Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put(paramName, paramValue);
            Tenant tenant = null;
            try {
                // includeDeleted decides whether tenants whose removed field is set can match.
                if (includeDeleted){
                    tenant = tenantDAO.findDistinctByCriteria(parameters);
                }else{
                    tenant = tenantDAO.findDistinctByCriteriaExcludingSoftDeleted(parameters);
                }
            } catch (Exception e) {
                throw new NoSuchTenantException(e.getMessage());
            }
            if (tenant != null) {
                return tenant;
            }
        }
        throw new NoSuchTenantException("No Such Tenant");
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    @PreAuthorize("hasRole('ROLE_ACCOUNT_CRUD')")
    public void delete(final String uuid, final String memo, final TenantChange.StateChangeCause changeCause)
            throws TenantStateChangeFailedException {
        // Terminates a tenant. Connectors end the account and disable its users, the tenant
        // becomes TERMINATED and, for a trial, EXPIRED, and the owner is locked while the other
        // users are deleted. Promotions, custom fields, ACTIVE or NEW subscriptions and business
        // transactions are then ended, and the tenant is merged, announced and audited. A tenant
        // already removed is left as it is.
        if (StringUtils.isNotBlank(uuid)) {
            try {
                // A missing tenant fails on the next line, and that failure surfaces as
                // TenantStateChangeFailedException through the catch at the end.
                Tenant tenant = tenantDAO.findByParam(uuid);
                if (tenant.getRemoved() == null) {
                    final Tenant finalTenant = tenant;

                    List<BaseConnector> myconnectors = getConnectorsOfEnabledServices(tenant);
                    privilegeService.runAsPortal(new PrivilegedAction<Void>() {
                        public Void run() {
                            for (BaseConnector bsConnector : myconnectors) {
                                Connector connector = (Connector) bsConnector;
                                if (connector != null && connector.getAccountLifeCycleHandler() != null) {
                                    connector.getAccountLifeCycleHandler().terminate(finalTenant);

                                    for (User user : userService.list(0, 0, null, null, false, null, finalTenant
                                            .getId().toString(), null)) {
                                        if (connector.getUserLifeCycleHandler() != null) {
                                            connector.getUserLifeCycleHandler().disable(user);
                                        }
                                    }
                                }
                            }
                            return null;
                        }
                    });

                    Tenant.State oldState = tenant.getState();
                    tenant.setState(Tenant.State.TERMINATED);
                    tenant.setMemo(memo);
                    // Only trial tenants have a trial account to mark EXPIRED; for any other
                    // tenant, getTrialAccount is not touched.
                    if (tenant.getAccountType().isTrial()) {
                        tenant.getTrialAccount().setState(TrialAccount.State.EXPIRED);
                    }
                    for (User user : userService.list(0, 0, null, null, false, null, tenant.getId().toString(), null)) {
                        // The owner is kept and locked, not deleted, so the tenant keeps an owner;
                        // in this class, only cleanTenant deletes the owner.
                        if (user.equals(tenant.getOwner())) {
                            user.setLocked(true);
                        } else {
                            userService.deleteUser(user, actorService.getActor());
                        }
                    }
                    promotionService.terminateTenantPromotion(tenant);
                    List<CustomField> customFields = customFieldService.listCustomFieldsForCustomizableObject(tenant);
                    if (customFields != null && customFields.size() > 0) {
                        for (CustomField customField : customFields) {
                            customFieldService.delete(customField);
                        }
                    }
                    
                    List<Subscription> subscriptions = subscriptionService.getSubscriptions(tenant);
                    if (subscriptions != null && subscriptions.size() > 0) {
                        for (Subscription subscription : subscriptions) {
                            // Subscriptions in any other state are left as they are.
                            if (subscription.getState().equals(Subscription.State.ACTIVE)
                                    || subscription.getState() == Subscription.State.NEW) {
                                subscriptionService.terminateSubscription(subscription, false);
                            }
                        }
                    }
                    businessTransactionService.terminate(tenant);
                    tenantDAO.merge(tenant);
                    
                    context.publishEvent(new PortalEvent(tenant, actorService.getActor(), new TenantTermination(tenant
                            .getAccountId(), changeCause)));
                    // The current type is passed as the old type because termination does not
                    // change it.
                    createTenantChange(tenant, oldState, tenant.getAccountType(),
                            TenantChange.Action.TERMINATED.toString(), changeCause, memo);
                }
            } catch (Exception e) {
                throw new TenantStateChangeFailedException(e.getMessage());
            }
        } else {
            throw new TenantStateChangeFailedException("Tenant Change Failed");
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    @PreAuthorize("hasRole('ROLE_ACCOUNT_CRUD')")
    public void changeState(final String uuid, final String newState, final String stateChangeCause, final String memo)
            throws TenantStateChangeFailedException {

        // Both uuid and newState must be non-blank. newState is compared literally against ACTIVE,
        // SUSPENDED, LOCKED, TERMINATED and NEW; any other value passes every branch and returns
        // without a change.
        if (StringUtils.isNotBlank(uuid) && StringUtils.isNotBlank(newState)) {
            Tenant tenant = tenantDAO.findByParam(uuid);
            if(tenant == null){
                throw new TenantStateChangeFailedException("No tenant found");
            }
            final Tenant currentTenant = tenant;
            Tenant.State oldState = tenant.getState();
            // Requesting the state the tenant already has changes nothing; the comparison uses the
            // state's getName() against newState.
            if (oldState.getName().equals(newState)) {
                return;
            }
            // TERMINATED and NEW tenants cannot change state here; a NEW tenant is left to the
            // transaction that createAccount queues.
            if (oldState == Tenant.State.TERMINATED || oldState == Tenant.State.NEW) {
                throw new TenantStateChangeFailedException("Tenant state cannot change from:" + oldState);
            }
            if (newState.equals("NEW")) {
                throw new TenantStateChangeFailedException("Tenant state cannot be changed to New");
            } else if (newState.equals("TERMINATED")) {
                TenantChange change = null;
                TenantChange.StateChangeCause stateChangeCauseObject = null;
                // Only four cause names map to a cause, and any other value gives a null cause.
                // The TenantChange object serves only to hold the parsed cause, and termination
                // itself is delegated to delete.
                if (StringUtils.isNotBlank(stateChangeCause)) {
                    change = new TenantChange();
                    if (stateChangeCause.equals("UNKNOWN")) {
                        change.setStateChangeCause(TenantChange.StateChangeCause.UNKNOWN);
                    } else if (stateChangeCause.equals("PAYMENT_FAILURE")) {
                        change.setStateChangeCause(TenantChange.StateChangeCause.PAYMENT_FAILURE);
                    } else if (stateChangeCause.equals("PAYMENT_FULFILLED")) {
                        change.setStateChangeCause(TenantChange.StateChangeCause.PAYMENT_FULFILLED);
                    } else if (stateChangeCause.equals("SPENDLIMIT_BREACHED")) {
                        change.setStateChangeCause(TenantChange.StateChangeCause.SPENDLIMIT_BREACHED);
                    } else {
                        change = null;
                    }
                    if (change != null) {
                        stateChangeCauseObject = change.getStateChangeCause();
                    }
                }
                delete(uuid, memo, stateChangeCauseObject);
            } else {
                try {
                    
                    // Connectors are collected once, before the branches, and each privileged
                    // block below uses this list.
                    List<BaseConnector> myconnectors = getConnectorsOfEnabledServices(tenant);
                    if (newState.equals("ACTIVE")) {
                        // Users are unlocked and connectors reactivated here only when the tenant
                        // comes from LOCKED or SUSPENDED; enableTenantAccounts below then does the
                        // same again for any source state.
                        if(oldState.getName().equals("LOCKED") || oldState.getName().equals("SUSPENDED")){
                            for (User user : userService.list(0, 0, null, null, false, null, tenant.getId().toString(),
                                    null)) {
                                if (!user.equals(tenant.getOwner())) {
                                    user.setLocked(false);
                                }
                            }
                            privilegeService.runAsPortal(new PrivilegedAction<Void>() {
                                public Void run() {
                                    for (BaseConnector bsConnector : myconnectors) {
                                        Connector connector = (Connector) bsConnector;
                                        if (connector != null && connector.getAccountLifeCycleHandler() != null) {
                                            connector.getAccountLifeCycleHandler().reactivate(currentTenant);
                                            for (User user : userService.list(0, 0, null, null, false, null,
                                                    currentTenant.getId().toString(), null)) {
                                                if (connector.getUserLifeCycleHandler() != null) {
                                                    connector.getUserLifeCycleHandler().enable(user);
                                                }
                                            }
                                        }
                                    }
                                    return null;
                                }
                            });
                        }
                        // The state is set before enableTenantAccounts and the merge, so the event
                        // and the audit row see ACTIVE.
                        tenant.setState(Tenant.State.ACTIVE);
                        tenant.setMemo(memo);
                        enableTenantAccounts(tenant);
                        tenantDAO.merge(tenant);
                        context.publishEvent(new PortalEvent(tenant, actorService.getActor(), new TenantActivation(
                                tenant.getAccountId())));
                        createTenantChange(tenant, oldState, tenant.getAccountType(),
                                TenantChange.Action.ACTIVATED.toString(), null, memo);
                    } else if (newState.equals("SUSPENDED")) {
                        // The new state is set before the connector calls, but the merge comes
                        // only after they succeed; any exception in that block becomes
                        // TenantStateChangeFailedException.
                        tenant.setState(Tenant.State.SUSPENDED);
                        try {
                            for (User user : userService.list(0, 0, null, null, false, null,
                                    tenant.getId().toString(), null)) {
                                if (!user.equals(tenant.getOwner())) {
                                    user.setLocked(true);
                                }
                            }
                            // The payment gateway connector is found by category and compared by
                            // equals, so its account is neither suspended nor are its users
                            // disabled.
                            final Connector paymentGatewayConnector = (Connector) connectorManagementService
                                    .getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType.PAYMENT_GATEWAY);
                            privilegeService.runAsPortal(new PrivilegedAction<Void>() {
                                public Void run() {
                                    for (BaseConnector bsConnector : myconnectors) {
                                        Connector connector = (Connector) bsConnector;

                                        if (connector != null && connector.getAccountLifeCycleHandler() != null) {
                                            if (!connector.equals(paymentGatewayConnector)) {
                                                connector.getAccountLifeCycleHandler().suspend(currentTenant);
                                                for (User user : userService.list(0, 0, null, null, false, null,
                                                        currentTenant.getId().toString(), null)) {
                                                    if (connector.getUserLifeCycleHandler() != null) {
                                                        connector.getUserLifeCycleHandler().disable(user);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    return null;
                                }
                            });
                            
                           
                        } catch (Exception e1) {
                            throw new TenantStateChangeFailedException(e1.getMessage());
                        }
                        // A suspended trial also has its trial account marked SUSPENDED and its
                        // promotions ended.
                        if (tenant.getAccountType().isTrial()) {
                            tenant.getTrialAccount().setState(TrialAccount.State.SUSPENDED);
                            promotionService.terminateTenantPromotion(tenant);
                        }
                        tenant.setMemo(memo);
                        tenantDAO.merge(tenant);
                        TenantChange change = new TenantChange();
                        // Cause parsing matches termination, except that a non-blank unknown name
                        // leaves the cause null on a fresh TenantChange; the event and the audit
                        // row then carry null, just as in the blank case.
                        if (StringUtils.isNotBlank(stateChangeCause)) {
                            if (stateChangeCause.equals("UNKNOWN")) {
                                change.setStateChangeCause(TenantChange.StateChangeCause.UNKNOWN);
                            } else if (stateChangeCause.equals("PAYMENT_FAILURE")) {
                                change.setStateChangeCause(TenantChange.StateChangeCause.PAYMENT_FAILURE);
                            } else if (stateChangeCause.equals("PAYMENT_FULFILLED")) {
                                change.setStateChangeCause(TenantChange.StateChangeCause.PAYMENT_FULFILLED);
                            } else if (stateChangeCause.equals("SPENDLIMIT_BREACHED")) {
                                change.setStateChangeCause(TenantChange.StateChangeCause.SPENDLIMIT_BREACHED);
                            }
                            context.publishEvent(new PortalEvent(tenant, actorService.getActor(), new TenantSuspension(
                                    tenant.getAccountId(), change.getStateChangeCause())));
                            createTenantChange(tenant, oldState, tenant.getAccountType(),
                                    TenantChange.Action.SUSPENDED.toString(), change.getStateChangeCause(), memo);
                        } else {
                            context.publishEvent(new PortalEvent(tenant, actorService.getActor(), new TenantSuspension(
                                    tenant.getAccountId(), null)));
                            createTenantChange(tenant, oldState, tenant.getAccountType(),
                                    TenantChange.Action.SUSPENDED.toString(), null, memo);
                        }

                    } else if (newState.equals("LOCKED")) {
                        // Locking calls restrict on accounts and lock on users instead of suspend
                        // and disable, and it skips the payment gateway in the same way.
                        tenant.setState(Tenant.State.LOCKED);
                        tenant.setMemo(memo);
                        try {
                            for (User user : userService.list(0, 0, null, null, false, null,
                                    tenant.getId().toString(), null)) {
                                if (!user.equals(tenant.getOwner())) {
                                    user.setLocked(true);
                                }
                            }
                            final Connector paymentGatewayConnector = (Connector) connectorManagementService
                                    .getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType.PAYMENT_GATEWAY);

                            privilegeService.runAsPortal(new PrivilegedAction<Void>() {
                                public Void run() {
                                    for (BaseConnector baseConnector : myconnectors) {
                                        Connector connector = (Connector) baseConnector;
                                        if (connector != null && connector.getAccountLifeCycleHandler() != null) {
                                            if (!connector.equals(paymentGatewayConnector)) {
                                                connector.getAccountLifeCycleHandler().restrict(currentTenant);
                                                for (User user : userService.list(0, 0, null, null, false, null,
                                                        currentTenant.getId().toString(), null)) {
                                                    if (connector.getUserLifeCycleHandler() != null) {
                                                        connector.getUserLifeCycleHandler().lock(user);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    return null;
                                }
                            });
                        } catch (Exception e) {
                            throw new TenantStateChangeFailedException(e.getMessage());
                        }

                        tenantDAO.merge(tenant);
                        TenantChange change = new TenantChange();
                        if (StringUtils.isNotBlank(stateChangeCause)) {
                            if (stateChangeCause.equals("UNKNOWN")) {
                                change.setStateChangeCause(TenantChange.StateChangeCause.UNKNOWN);
                            } else if (stateChangeCause.equals("PAYMENT_FAILURE")) {
                                change.setStateChangeCause(TenantChange.StateChangeCause.PAYMENT_FAILURE);
                            } else if (stateChangeCause.equals("PAYMENT_FULFILLED")) {
                                change.setStateChangeCause(TenantChange.StateChangeCause.PAYMENT_FULFILLED);
                            } else if (stateChangeCause.equals("SPENDLIMIT_BREACHED")) {
                                change.setStateChangeCause(TenantChange.StateChangeCause.SPENDLIMIT_BREACHED);
                            }
                            context.publishEvent(new PortalEvent(tenant, actorService.getActor(), new TenantLock(tenant
                                    .getAccountId(), change.getStateChangeCause())));
                            createTenantChange(tenant, oldState, tenant.getAccountType(),
                                    TenantChange.Action.LOCKED.toString(), change.getStateChangeCause(), memo);
                        } else {
                            context.publishEvent(new PortalEvent(tenant, actorService.getActor(), new TenantLock(tenant
                                    .getAccountId(), null)));
                            createTenantChange(tenant, oldState, tenant.getAccountType(),
                                    TenantChange.Action.LOCKED.toString(), null, memo);
                        }

                    }
                } catch (Exception e) {
                    // Every failure in the non-terminating branches, including
                    // TenantStateChangeFailedException thrown inside them, is rewrapped with the
                    // original message.
                    throw new TenantStateChangeFailedException(e.getMessage());
                }
            }
        } else {
            throw new TenantStateChangeFailedException("Tenant state change failed");
        }
    }

    /**
     * Replaces the whole address object and updates the tenant. get already throws for an unknown
     * uuid, and a null address throws IllegalArgumentException.
     */
    @Transactional
    @PreAuthorize("hasRole('ROLE_ACCOUNT_CRUD') or hasRole('ROLE_ACCOUNT_USER_CRUD')")
    /**
     * {@inheritDoc}
     */
    @Deprecated
    public Tenant updateTenant(String uuid, Address address) {
        Tenant tenant = get(uuid);
        if (tenant == null) {
            throw new NoSuchTenantException();
        }
        if (address == null) {
            throw new IllegalArgumentException();
        }
        tenant.setAddress(address);
        update(tenant);
        return tenant;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public Tenant getSystemTenant() {
        // The system tenant is found by its fixed account id string; if it is missing, an
        // exception is thrown rather than null returned.
        Tenant tenant = tenantDAO.findByAccountId("00000000");
        if (tenant == null) {
            throw new NoSuchTenantException("Tenant with Account Id 00000000 does not exist.");
        }
        return tenant;
    }

    /**
     * to remove extra space or hyphen in credit card number string
     * 
     * @param creditCardNumber
     * @return parsed credit card
     */
    private String removeExtraCharactersFromCC(String creditCardNumber) {
        // Only the first kind of separator found is removed: 4111-1111 2222 3333 becomes 41111111
        // 2222 3333, while 4111 1111 loses its space. creditCardNumber must not be null.
        String parsedCCNumber = null;
        if (creditCardNumber.contains(HYPHEN)) {
            parsedCCNumber = creditCardNumber.replaceAll(HYPHEN, BLANK);
        } else if (creditCardNumber.contains(SPACE)) {
            parsedCCNumber = creditCardNumber.replaceAll(SPACE, BLANK);
        } else {
            parsedCCNumber = creditCardNumber;
        }
        return parsedCCNumber;
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    public TenantHandle getTenantHandleByHandle(String handle, String serviceInstanceUUID) {
        // A null handle returns null without querying the DAO.
        if (handle != null) {
            return tenantHandleDAO.findByHandle(handle, serviceInstanceUUID);
        } else {
            logger.debug("Handle received as null. Therefore returning null for the Tenant Handles");
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    public Map<String, List<String>> enableServiceForTenant(Tenant tenant, String serviceInstanceUuid,
            Map<String, String> accountConfig) {

        // Signs the tenant up to a service instance, then its eligible users, and returns a map
        // with registeredUser and failedUsers lists of user names. If the tenant is already signed
        // up or no connector exists, an empty map without either key is returned.
        List<String> registeredUsers = new ArrayList<String>();
        List<String> failedUsers = new ArrayList<String>();
        Map<String, List<String>> registrationStatus = new HashMap<String, List<String>>();
        // getTenantHandle reloads the tenant by uuid and looks for a handle on this instance uuid.
        if (getTenantHandle(tenant.getUuid(), serviceInstanceUuid) != null) {
            logger.debug("### enableServiceForTenant: Tenant " + tenant.getName()
                    + " is already signed up for the instance: " + serviceInstanceUuid);
            return registrationStatus;
        }

        Connector connector = (Connector) connectorManagementService.getServiceInstance(serviceInstanceUuid);
        if (connector == null) {
            logger.error("enableServiceForTenant: Cannot get connector for service instance" + serviceInstanceUuid
                    + " returning empty list ");
            return registrationStatus;
        }
        // Tenant registration sits outside the per-user try, so its failure propagates and no user
        // is processed.
        enableService(tenant, connector, accountConfig);

        List<User> usersToRegister = tenant.getUsers();
        ServiceInstance serviceInstance = serviceInstanceDao.getServiceInstance(serviceInstanceUuid);

        com.galvedex.model.Service serviceObject = serviceInstance.getService();
        for (User user : usersToRegister) {
            try {
                // The owner is listed as registered without a user-level call. Other users must be
                // enabled and hold authorities on the instance's service; because enableService
                // always returns true, a user is reported registered unless it throws.
                if (user.equals(tenant.getOwner())) {
                    registeredUsers.add(user.getName());
                } else if (user.isEnabled() && user.getAuthorities(serviceObject).size() > 0) {
                    boolean enabled = enableService(user, connector, accountConfig);
                    if (enabled) {
                        registeredUsers.add(user.getName());
                    }
                }
            } catch (Exception e) {
                logger.error("Error in ULH for user" + user.getId() + e);
                failedUsers.add(user.getName());
            }
        }
        registrationStatus.put("registeredUser", registeredUsers);
        registrationStatus.put("failedUsers", failedUsers);
        return registrationStatus;
    }

    /**
     * Registers the tenant with the connector, then applies the account type's controls for that
     * instance if there are any. It returns true in every case that does not throw.
     */
    private boolean enableService(Tenant tenant, Connector connector, Map<String, String> accountConfig) {
        logger.debug("###Signing up tenant: " + tenant.getAccontHolderName());

        connector.getAccountLifeCycleHandler().register(tenant, accountConfig);
        Map<String, String> controls = serviceInstanceConfigurerService.getConfiguration(tenant.getAccountType(),
                connector.getServiceInstanceUUID());

        if (controls != null && controls.size() > 0) {
            logger.debug("###Updating Service Controls based on source account type for: "
                    + tenant.getAccontHolderName());
            connector.getAccountLifeCycleHandler().setControls(tenant, controls);
        }
        return true;
    }

    /**
     * Same steps at the user level; the controls come from the account type of the user's tenant.
     */
    private boolean enableService(User user, Connector connector, Map<String, String> accountConfig) {
        logger.debug("###Creating cloud account for: " + user.getUsername());

        connector.getUserLifeCycleHandler().register(user);
        Map<String, String> controls = serviceInstanceConfigurerService.getConfiguration(user.getTenant()
                .getAccountType(), connector.getServiceInstanceUUID());
        if (controls != null && controls.size() > 0) {
            logger.debug("###Updating Service Controls based on source account type for: " + user.getUsername());
            connector.getUserLifeCycleHandler().setControls(user, controls);
        }
        return true;
    }

    /**
     * Maps each tenant handle to its connector and skips handles whose instance has no connector.
     * Handle state is ignored here, unlike getEnabledConnectors, which keeps ACTIVE handles only,
     * and two handles on one instance add its connector twice.
     */
    @Override
    public List<BaseConnector> getConnectorsOfEnabledServices(Tenant tenant) {
        Set<TenantHandle> tenantHandleList = tenant.getTenantHandles();
        if (tenantHandleList == null) {
            return new ArrayList<BaseConnector>();
        }
        List<BaseConnector> serviceEnabledForTenant = new ArrayList<BaseConnector>(tenantHandleList.size());
        for (TenantHandle tenantHandle : tenantHandleList) {
            BaseConnector connector = connectorManagementService.getServiceInstance(tenantHandle
                    .getServiceInstanceId());
            if (connector != null) {
                serviceEnabledForTenant.add(connector);
            }
        }
        return serviceEnabledForTenant;
    }

    /**
     * {@inheritDoc}
     */
    public List<ServiceInstance> getEnabledCSInstances(Tenant tenant) {
        // Resolves each handle's service instance and keeps only those whose service type is the
        // string CLOUD.
        Set<TenantHandle> tenantHandleList = tenant.getTenantHandles();
        if (tenantHandleList == null) {
            return new ArrayList<ServiceInstance>();
        }
        Iterator<TenantHandle> tenantHandleIterator = tenantHandleList.iterator();
        List<ServiceInstance> serviceInstancesEnabledForTenant = new ArrayList<ServiceInstance>(tenantHandleList.size());

        while (tenantHandleIterator.hasNext()) {
            TenantHandle tenantHandle = tenantHandleIterator.next();
            ServiceInstance serviceInstance = connectorConfigurationManager.getInstanceByUUID(tenantHandle
                    .getServiceInstanceId());
            if (serviceInstance != null && serviceInstance.getService().getType().equals("CLOUD")) {
                serviceInstancesEnabledForTenant.add(serviceInstance);
            }
        }
        return serviceInstancesEnabledForTenant;
    }

    /**
     * {@inheritDoc}
     */
    public void preAccountTypeConversion(Tenant tenant, AccountType targetAccountType) {

        // Prepares the tenant for a queued conversion. A trial is marked CONVERTED, its usage
        // reset, its promotions ended and the tenant moved to ACTIVE, with a failure only logged.
        // Spend limit, user limit and connector controls are then raised to the target type, while
        // the account type itself stays unchanged.
        if (tenant.getAccountType().isTrial()) {
            tenant.getTrialAccount().setState(TrialAccount.State.CONVERTED);
            tenant.getTrialAccount().setLastChange(new Date());
            resetTrialUsage(tenant);
            promotionService.terminateTenantPromotion(tenant);
            try {
                changeState(tenant.getUuid(), "ACTIVE", null, "Converted Trial to On Demand");
            } catch (TenantStateChangeFailedException e) {

                logger.info("TenantStateChange failed while converting account trial account type", e);
            }

        }
        // Limits are merged with the target type's values, each keeping the larger, with -1 users
        // winning; see getMaxSpendLimit and setMaxUserForConversion.
        tenant.setSpendLimit(getMaxSpendLimit(tenant, targetAccountType));
        setMaxUserForConversion(tenant, targetAccountType);
        convertControlsForTenantAndUsers(tenant, targetAccountType);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true)
    public TenantHandle getTenantHandle(String tenantUuid, String serviceInstanceUuid) {
        // An unknown uuid throws from get rather than returning null. The instance uuid must match
        // exactly, and the first such handle in set iteration order is returned.
        Tenant tenant = get(tenantUuid);
        TenantHandle tenantHandle = null;
        if (tenant != null && tenant.getTenantHandles() != null) {
            // Check if a tenant handle exists for the given service instance
            Set<TenantHandle> tenantHandles = tenant.getTenantHandles();
            for (Iterator<TenantHandle> handleIterator = tenantHandles.iterator(); handleIterator.hasNext();) {
                TenantHandle handle = handleIterator.next();
                if (handle.getServiceInstanceId().equals(serviceInstanceUuid)) {
                    tenantHandle = handle;
                    break;
                }
            }
        }
        return tenantHandle;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true)
    public boolean isAllowedToAddUser(Tenant tenant) {
        // The tenant's own max users takes precedence over the account type's; a negative limit
        // means unlimited.
        int userLimit;
        if (tenant.getMaxUsers() != null) {
            userLimit = tenant.getMaxUsers().intValue();
        } else {
            userLimit = tenant.getAccountType().getMaxUsers().intValue();
        }
        List<User> usersUnderTenant = userService.list(0, 0, null, null, false, null, tenant.getId().toString(), null);
        int noOfUsers = usersUnderTenant.size();
        // for unlimited user
        if (userLimit < 0) {
            return true;
        }
        // A limit of 5 with 5 users returns false, and with 4 users returns true.
        return noOfUsers >= userLimit ? false : true;
    }
    
    
    /**
     * Builds the same filters through buildCrietria, adds ordering and paging as list does, and
     * fills in custom fields on each tenant found.
     */
    @Transactional
    public List<Tenant> listTenants(int page, int perPage, final String q, String orderBy, boolean isAscending,
            final String state, final String sourceChannelId, final String accountTypeId, final String currencyCode,
            final String suffix, final Map<String, String> searchVar, final String charRange, final String pattern) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        String query = "FROM Tenant WHERE removed is null ";
        SearchParams searchParams = new SearchParams();
        query = buildCrietria(q,  state,  sourceChannelId,  accountTypeId,
                 currencyCode,  suffix,  searchVar,  charRange,
                 pattern,  parameters,  query);
        // only plain property names may be appended to the query
        if (StringUtils.isNotBlank(orderBy) && orderBy.matches("[\\w.,]+")) {
            query = query + " ORDER BY " + orderBy;
            if (isAscending) {
                query = query + " ASC";
            } else {
                query = query + " DESC";
            }
        }
        if (page >= 1 && perPage >= 1) {
            int offset = (page - 1) * perPage;
            searchParams.setStart(offset);
            searchParams.setMaxResults(perPage);
        }
        logger.debug("Final Query for List Tenants.."+query);
        List<Tenant> listTenants = tenantDAO.findByQuery(query, parameters, searchParams);
        for(Tenant tenant : listTenants){
        	customFieldService.populateCustomFields(tenant);
        }
        
        return tenantDAO.findByQuery(query, parameters, searchParams);    
    }

    /**
     * Appends filter clauses to query and fills parameters in place, then returns the longer
     * query. Callers pass a base query ending in removed is null with a trailing space, which the
     * AND clauses rely on; state and filterBy are resolved through Tenant.State.getState.
     */
    private String buildCrietria(final String q, final String state, final String sourceChannelId, final String accountTypeId,
            final String currencyCode, final String suffix, final Map<String, String> searchVar, final String charRange,
            final String pattern, Map<String, Object> parameters, String query) {
        if (StringUtils.isNotBlank(q)) {
            parameters.put("q", '%' + q + '%');
            query = query
                    + "AND (uuid LIKE :q OR name LIKE :q OR accountId LIKE :q OR memo LIKE :q OR usernameSuffix LIKE :q) ";
        }
        if (StringUtils.isNotBlank(state)) {
            try{                
                // Any exception from getState is logged and the state filter dropped, so the query
                // still runs without it.
                parameters.put("state", Tenant.State.getState(state));
                query = query + "AND state =:state ";
            }catch(Exception e){
                logger.error(" Invalid State received. Proceeding");
            }
        }
        if (StringUtils.isNotBlank(sourceChannelId)) {
            parameters.put("sourceChannel", Long.parseLong(sourceChannelId));
            query = query + "AND sourceChannel.id =:sourceChannel ";
        }
        if (StringUtils.isNotBlank(accountTypeId)) {
            parameters.put("accountType", Long.parseLong(accountTypeId));
            query = query + "AND accountType.id =:accountType ";
        }
        if (StringUtils.isNotBlank(currencyCode)) {
            parameters.put("currencyCode", currencyCode);
            query = query + "AND currency.currencyCode =:currencyCode ";
        }
        if (StringUtils.isNotBlank(suffix)) {
            parameters.put("suffix", suffix);
            query = query + "AND usernameSuffix =:suffix ";
        }
        // Modify query based on the parameters passed in the search Table
        if (searchVar != null && searchVar.size() > 0) {
            List<String> predicates = new ArrayList<String>();
            if (searchVar.containsKey("accountType")) {
                String accountType = searchVar.get("accountType");
                String predicate = " (accountType.id = :accountType) ";
                predicates.add(predicate);
                parameters.put("accountType", Long.parseLong(accountType));
            }
            if (searchVar.containsKey("filterBy")) {
                String filterBy = searchVar.get("filterBy");
                String predicate = " (state = :state) ";
                // All adds no state predicate; any other value goes through getState and, like the
                // top-level state filter, binds :state.
                if (!filterBy.equalsIgnoreCase("All")) {
                    predicates.add(predicate);
                    parameters.put("state", Tenant.State.getState(filterBy));
                }
            }
            
            if (searchVar.containsKey("fieldName")) {
                String fieldName = searchVar.get("fieldName");
                String predicate = " (lower(owner.firstName) like lower(:fieldName) or lower(owner.lastName) like lower(:fieldName) or lower(owner.username) like lower(:fieldName)) ";
                predicates.add(predicate);
                parameters.put("fieldName", fieldName + "%");
            }

            if (searchVar.containsKey("accountId")) {
                String accountId = searchVar.get("accountId");
                String predicate = " (accountId = :accountId) ";
                predicates.add(predicate);
                parameters.put("accountId", accountId);
            }

            if (searchVar.containsKey("name")) {
                String searchName = searchVar.get("name");
                String predicate = " (lower(name) like lower(:searchName)) ";
                predicates.add(predicate);
                parameters.put("searchName", "%" + searchName + "%");
            }
            if(searchVar.containsKey("sfdcId")){
                    String sfdcId = searchVar.get("sfdcId");
                    String predicate = " (sfdcId = :sfdcId)";
                    predicates.add(predicate);
                    parameters.put("sfdcId", sfdcId);
            }

            if (!predicates.isEmpty()) {
                query = query + " AND " + StringUtils.join(predicates.toArray(), " and ");
            }
        }

        if (StringUtils.isNotBlank(charRange)) {
            if (charRange.equals("All")) {
                if (StringUtils.isNotBlank(pattern)) {
                    query = query + " AND name like :pattern ";
                    parameters.put("pattern", pattern + "%");
                }
            } else {
                if (charRange.equals("Other")) {
                    query = query
                            + " AND NOT ((SUBSTR(name,1,1) >=:s1Char AND SUBSTR(name,1,1) <=:e1Char)"
                            + " OR (SUBSTR(name,1,1) >=:s2Char AND SUBSTR(name,1,1) <=:e2Char)) ";

                    parameters.put("s1Char", "0");
                    parameters.put("e1Char", "9");
                    parameters.put("s2Char", "A");
                    parameters.put("e2Char", "Z");

                } else {
                    String[] chars = charRange.split("-");
                    query = query + " AND SUBSTR(name,1,1) >=:sChar AND SUBSTR(name,1,1) <=:eChar ";
                    parameters.put("sChar", chars[0]);
                    parameters.put("eChar", chars[1]);
                }
                if (StringUtils.isNotBlank(pattern)) {
                    query = query + " AND name like :pattern";
                    parameters.put("pattern", pattern + "%");
                }
            }
        }
        return query;
    }
    
    
    /**
     * Applies the non-null scalar fields, merges the primary address field by field, and then
     * picks the secondary address from isSyncWithPrimary and whether the given secondary address
     * is empty. secondaryAddress must be non-null, because its fields are read.
     */
    @Transactional
    @PreAuthorize("hasAnyRole('ROLE_ACCOUNT_MGMT',) or hasPermission(#tenant,'usermgmt')")
    public Tenant updateTenant(String uuid, Address primaryAddress, 
    String companyName, String discount, String creditLimit, String usersLimit , Boolean isSyncWithPrimary , Address secondaryAddress){
        
        Tenant tenant = get(uuid);
        if (tenant == null) {
            throw new NoSuchTenantException();
        }
        updateTenantFields(tenant, companyName,usersLimit,discount, creditLimit);
        // Both saved addresses are captured before the primary is merged. updatedAddress changes
        // savedPrimaryAddress in place, so that object already holds the merged values when it is
        // used below.
        Address savedPrimaryAddress = tenant.getAddress();
        Address savedSecondaryAddress = tenant.getSecondaryAddress();
        boolean nullSecondaryAddress = isSecondaryAddressNull(secondaryAddress);
        
        if (primaryAddress != null) {
           tenant.setAddress(updatedAddress(savedPrimaryAddress, primaryAddress));
        }
        
        // A null sync flag counts as false.
        if(isSyncWithPrimary == null){
            isSyncWithPrimary = false;
        }
        // With sync and an empty input, the secondary becomes the primary address object itself.
        // Without sync, the given values merge into the saved secondary, a fresh secondary is
        // taken as given when none is saved, and an empty input keeps the saved one.
        if (isSyncWithPrimary && nullSecondaryAddress) {
            tenant.setSecondaryAddress(savedPrimaryAddress);
        }else if(isSyncWithPrimary && !nullSecondaryAddress){
            tenant.setSecondaryAddress(updatedAddress(savedPrimaryAddress,secondaryAddress));
        }else if(!isSyncWithPrimary && !nullSecondaryAddress && savedSecondaryAddress != null){
            tenant.setSecondaryAddress(updatedAddress(savedSecondaryAddress,secondaryAddress));
        }else if (!isSyncWithPrimary && nullSecondaryAddress && savedSecondaryAddress != null) {
            tenant.setSecondaryAddress(savedSecondaryAddress);
        }else if(!isSyncWithPrimary && savedSecondaryAddress == null && !nullSecondaryAddress){
            tenant.setSecondaryAddress(secondaryAddress);
        }
        
        update(tenant);
        return tenant;
        
    }

    /**
     * An address counts as empty when city, country, postal code and street1 are all null; state
     * and street2 are not checked.
     */
    private boolean isSecondaryAddressNull(Address secondaryAddress) {
        if(secondaryAddress.getCity() == null && secondaryAddress.getCountry() == null && secondaryAddress.getPostalCode() == null && secondaryAddress.getStreet1() == null){
            return true;
        }
        return false;
    }

    /**
     * Each value is applied only when non-null. usersLimit is parsed as a base-10 long and
     * discount and creditLimit as BigDecimal, so malformed numbers throw NumberFormatException.
     */
    private void updateTenantFields(Tenant tenant, String companyName,
            String usersLimit, String discount, String creditLimit) {
        if(companyName!= null){
        tenant.setName(companyName);
        }
        if(usersLimit !=null){
        tenant.setMaxUsers((Long.parseLong(usersLimit,10)));
        }
        if(discount != null){
            tenant.getTenantExtraInformation().setDiscountPercent(new BigDecimal(discount));
        }
        if(creditLimit != null){
        tenant.setSpendLimit(new BigDecimal(creditLimit));
        }
    }

   
    /**
     * method to update or set the values of saved address
     * 
     * @param savedAddress
     * @param inputAddress
     * @return
     */
    private Address updatedAddress(Address savedAddress, Address inputAddress) {
        // Copies each listed property from the input to the saved address when the input value is
        // non-null and different. With saved city Paris, an input of null keeps Paris and an input
        // of Lyon replaces it. The saved object is changed and returned.
        String[] propertyNames = { "city", "country", "postalCode", "state",
                "street1", "street2" };
        for (String property : propertyNames) {
            try {
                String actual = BeanUtils.getProperty(savedAddress, property);
                String current = BeanUtils.getProperty(inputAddress, property);
                if (current != null && !StringUtils.equals(actual, current)) {
                    BeanUtils.setProperty(savedAddress, property, current);
                }
            } catch (Exception e) {
                throw new RuntimeException("Error in Setting address values", e);
            }
        }
        return savedAddress;
    }
    
    /**
     * Resolves the tenant and the account type by id, parses initialPayment as a BigDecimal (a
     * null or malformed string throws), and delegates to the BillingInfo overload using the type's
     * name.
     */
    @Transactional
    public void convertAccountType(String uuid, BillingInfo billingInfo, String initialPayment,
            String accountTypeId, Map<String, String> browserDetails) {
        Tenant tenant = get(uuid);
        AccountType accountType = getAccountTypeById(accountTypeId);
        Assert.notNull(accountType, "Account Type Id" + accountTypeId + " does not exists in the system.");
        BigDecimal payment = new BigDecimal(initialPayment);
        convertAccountType(tenant, billingInfo, payment, accountType.getName(), browserDetails);
    }
    
    /**
     * Splits the instances of the category and type into ENABLED, the ones the tenant has handles
     * on, and NOT_ENABLED, the rest. With enabled null both keys are filled, true gives only
     * ENABLED and false only NOT_ENABLED; ENABLED is absent when no handle matches.
     */
    public Map<String,List<ServiceInstance>> getServiceInstances(Tenant tenant, String category, String serviceType, Boolean enabled){
        Map<String,List<ServiceInstance>> services = new HashMap<String,List<ServiceInstance>>();
        List<ServiceInstance> allInstances =  connectorManagementService.getAllServiceInstances(category, serviceType);
        
        Set<TenantHandle> handles = tenant.getTenantHandles();
        if(handles != null && handles.size() > 0){
            for (TenantHandle handle : handles) {
                ServiceInstance serviceInstance = connectorConfigurationManager.getInstanceByUUID(handle.getServiceInstanceId());
                // Removing each handle's instance from allInstances is what leaves NOT_ENABLED
                // holding only the instances without a handle.
                boolean contained = allInstances.remove(serviceInstance);
                if(enabled == null || enabled){
                    if(contained){
                        if(services.get("ENABLED") == null){
                            services.put("ENABLED", new ArrayList<ServiceInstance>());
                        }
                        services.get("ENABLED").add(serviceInstance);
                    }
                }
            }
        }
        // allInstances is put into the map as it stands after the removals above.
        if(enabled == null || !enabled){
            services.put("NOT_ENABLED", allInstances);
        }
        return services;
    }


    /**
     * Checks, in this order, that the instance exists, the owner is enabled, the user is enabled,
     * the owner already holds a handle unless the user is the owner, and the user holds no handle
     * yet; each failure throws CloudServiceEnableException with a message key. Returns the user's
     * handle reloaded from the database, or null.
     */
    @Transactional
    public UserHandle enableService(User user, String serviceInstanceUuid,
            Map<String, String> accountConfig) {
        if(connectorConfigurationManager.getInstance(serviceInstanceUuid) == null){
            throw new CloudServiceEnableException("cloud.service.enable.serviceinstance.not.exists");
        }
        Tenant tenant  = user.getTenant();
        if (!tenant.getOwner().isEnabled()) {
            throw new CloudServiceEnableException("cloud.service.enable.serviceinstance.account.not.active");
        }
        if (!user.isEnabled()) {
            throw new CloudServiceEnableException("cloud.service.enable.serviceinstance.user.not.active");
        }
        // Sign-up state is judged by the owner's user handles, so a non-owner can sign up only
        // after the owner has.
        if (!isHandleExists(tenant.getOwner(), serviceInstanceUuid) && !user.equals(tenant.getOwner())) {
            throw new CloudServiceEnableException("cloud.service.enable.serviceinstance.account.not.signedup");
        }

        if (isHandleExists(user, serviceInstanceUuid)) {
            throw new CloudServiceEnableException("cloud.service.enable.serviceinstance.already.signedup");
        }
        Connector connector = (Connector) connectorManagementService.getServiceInstance(serviceInstanceUuid);
        // The owner's sign-up registers the whole tenant account; any other user is registered
        // alone.
        if (user.equals(tenant.getOwner())) {
            enableService(tenant, connector, accountConfig);
        } else {

            enableService(user, connector, accountConfig);
        }
        return getUserHandle(user, serviceInstanceUuid);
    }
    
    /**
     * Matches the instance uuid against the user's handles, ignoring case.
     */
    private boolean isHandleExists(User user, String serviceInstanceUuid) {
        Set<UserHandle> handles = user.getUserHandles();
        if(handles == null || handles.size() ==  0){
            return false;
        }
        for (UserHandle handle : handles) {
            if (serviceInstanceUuid.equalsIgnoreCase(handle.getServiceInstanceUuid())) {
                return true;
            }    
        }
        return false;
    }
    
    private UserHandle getUserHandle(final User user, String serviceInstanceUUID){
        // The user is reloaded so that handles created during registration are visible; this match
        // is case-sensitive.
        User userFromDB = userService.reload(user);
        Set<UserHandle> userHandles = userFromDB.getUserHandles();
        if (userHandles != null) {
            for (UserHandle userHandle : userHandles) {
                if (userHandle.getServiceInstanceUuid().equals(serviceInstanceUUID)) {
                    return userHandle;
                }
            }
        }
        
        return null;
    }

    /**
     * Converts the tenant to the account type named by params' "accountTypeId", or else to the
     * default registration account type: the card (with the given address when it carries none)
     * goes to the payment gateway, a positive deposit is recorded, a trial is taken out of its
     * trial first when removeFromTrialsOrCancel is set, and the conversion is queued as
     * convertAccountType(Tenant, BillingInfo, BigDecimal, String, Map) does.
     */
    @Transactional
    public void convertAccountType(Tenant tenant, CreditCard creditCard, Address address, BigDecimal deposit,
            String comment, Map<String, String> params, String ipAddress, Locale defaultLocale, User modifier,
            boolean removeFromTrialsOrCancel) throws Exception {
        logger.debug("###Entering in convertAccountType(Tenant, CreditCard, Address, ...) method.");
        // Without an accountTypeId entry, the default registration type is used. An unknown id
        // makes getAccountTypeById return whatever find gives, and a null result fails the
        // assertion.
        AccountType targetAccountType = params != null && params.get("accountTypeId") != null ? getAccountTypeById(params
                .get("accountTypeId")) : getDefaultRegistrationAccountType();
        Assert.notNull(targetAccountType, "No account type to convert to.");
        if (creditCard != null && address != null && creditCard.getCreditCardAddress() == null) {
            creditCard.setCreditCardAddress(address);
        }
        if (deposit != null && deposit.signum() > 0) {
            DepositRecord record = new DepositRecord();
            record.setAmount(deposit);
            record.setReceivedOn(new Date());
            recordDeposit(tenant, record);
        }
        // preAccountTypeConversion changes the state, limits and connector controls now, before
        // the conversion is queued.
        if (removeFromTrialsOrCancel && tenant.getAccountType().isTrial()) {
            preAccountTypeConversion(tenant, targetAccountType);
        }
        // params are copied as browser details, so their userAgent and referer entries reach the
        // corporate account request event; ipAddress overrides any remoteAddress entry.
        Map<String, String> browserDetails = new HashMap<String, String>();
        if (params != null) {
            browserDetails.putAll(params);
        }
        if (ipAddress != null) {
            browserDetails.put("remoteAddress", ipAddress);
        }
        convertAccountType(tenant, new BillingInfo(creditCard, null), deposit, targetAccountType.getName(),
                browserDetails);
        // The comment is only logged, together with the modifier's username or system; nothing
        // here stores it.
        if (comment != null) {
            logger.info("Account type conversion of " + tenant.getAccountId() + " by "
                    + (modifier != null ? modifier.getUsername() : "system") + ": " + comment);
        }
        logger.debug("###Exiting convertAccountType(Tenant, CreditCard, Address, ...) method.");
    }

    /**
     * Signs the tenant up to the service instance externalHandle, as enableServiceForTenant does;
     * that registration runs to its end before returning, whatever waitTillComplete says.
     */
    @Transactional
    public void enableService(Tenant tenant, String externalHandle, Map<String, String> params,
            boolean waitTillComplete) {
        // params serve as the account configuration passed to the connectors for the tenant and
        // each user.
        enableServiceForTenant(tenant, externalHandle, params);
    }

    /**
     * Connectors of the service instances on which the tenant's account is ACTIVE.
     */
    @Override
    public List<BaseConnector> getEnabledConnectors(Tenant tenant) {
        List<BaseConnector> connectors = new ArrayList<BaseConnector>();
        if (tenant.getTenantHandles() == null) {
            return connectors;
        }
        for (TenantHandle tenantHandle : tenant.getTenantHandles()) {
            if (tenantHandle.getState() == TenantHandle.State.ACTIVE) {
                BaseConnector connector = connectorManagementService.getServiceInstance(tenantHandle
                        .getServiceInstanceId());
                // Active handles whose instance has no connector are skipped.
                if (connector != null) {
                    connectors.add(connector);
                }
            }
        }
        return connectors;
    }

    /**
     * The services of the instances the tenant is signed up to.
     */
    @Override
    public Set<com.galvedex.model.Service> getEnabledServices(Tenant tenant) {
        Set<com.galvedex.model.Service> services = new HashSet<com.galvedex.model.Service>();
        if (tenant.getTenantHandles() == null) {
            return services;
        }
        for (TenantHandle tenantHandle : tenant.getTenantHandles()) {
            ServiceInstance serviceInstance = connectorConfigurationManager.getInstanceByUUID(tenantHandle
                    .getServiceInstanceId());
            // Handles whose instance cannot be resolved are skipped.
            if (serviceInstance != null) {
                services.add(serviceInstance.getService());
            }
        }
        return services;
    }

    @Override
    @Transactional(readOnly = true)
    public TenantHandle getLatestTenantHandle(String externalHandle, String externalHandleType) {
        // as ConnectorRegisterServiceImpl calls it: the tenant's uuid and the service instance uuid
        TenantHandle latest = null;
        // Among the tenant's handles on that instance, the one with the highest id wins. Ids are
        // compared numerically, so the handles need non-null ids, and an unknown tenant throws
        // from get.
        for (TenantHandle handle : get(externalHandle).getTenantHandles()) {
            if (handle.getServiceInstanceId().equals(externalHandleType)
                    && (latest == null || latest.getId() < handle.getId())) {
                latest = handle;
            }
        }
        return latest;
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isInCurrentSession(Tenant tenant) {
        // True when this tenant instance is attached to the current Hibernate session.
        return sessionFactory.getCurrentSession().contains(tenant);
    }

    /**
     * Replaces the tenant's handle fromHandle by toHandle.
     */
    @Override
    @Transactional
    public Tenant updateTenantHandles(String guid, TenantHandle fromHandle, TenantHandle toHandle) {
        // as ConnectorRegisterServiceImpl calls it: the handle to add, then the one it replaces
        Tenant tenant = get(guid);
        // toHandle is deleted only if it was in the tenant's set; fromHandle is then added, and
        // the merged tenant is returned.
        if (toHandle != null && tenant.getTenantHandles().remove(toHandle)) {
            tenantHandleDAO.delete(toHandle);
        }
        if (fromHandle != null) {
            tenant.addHandle(fromHandle);
        }
        return tenantDAO.merge(tenant);
    }

    @Override
    @Transactional
    public ServiceInstanceTenantConfiguration updateServiceInstanceTenantConfiguration(
            ServiceInstanceTenantConfiguration sitc) {
        // Hibernate merge returns the managed copy, and the argument stays detached.
        return (ServiceInstanceTenantConfiguration) sessionFactory.getCurrentSession().merge(sitc);
    }

    @Override
    @Transactional(readOnly = true)
    public ServiceInstanceTenantConfiguration getServiceInstanceTenantConfiguration(Tenant account,
            String vsiIdentifier) {
        // An unknown instance gives null before any query. uniqueResult throws if a tenant has
        // more than one configuration on the instance.
        ServiceInstance serviceInstance = serviceInstanceDao.getServiceInstance(vsiIdentifier);
        if (serviceInstance == null) {
            return null;
        }
        return (ServiceInstanceTenantConfiguration) sessionFactory.getCurrentSession()
                .createCriteria(ServiceInstanceTenantConfiguration.class)
                .add(Restrictions.eq("tenant", account)).add(Restrictions.eq("serviceInstance", serviceInstance))
                .uniqueResult();
    }

    /**
     * Records (status true or null) or removes (status false) the tenant's configuration on the
     * service instance vsiIdentifier; the given settings go into the account configuration of the
     * tenant's handle on that instance, when it has one.
     */
    @Override
    @Transactional
    public void setServiceInstanceTenantConfiguration(Tenant account, String vsiIdentifier, Boolean status,
            Map<String, String> config) {
        ServiceInstance serviceInstance = serviceInstanceDao.getServiceInstance(vsiIdentifier);
        // An unknown instance fails the assertion before anything changes.
        Assert.notNull(serviceInstance, "Service instance " + vsiIdentifier + " does not exist.");
        ServiceInstanceTenantConfiguration sitc = getServiceInstanceTenantConfiguration(account, vsiIdentifier);
        if (Boolean.FALSE.equals(status)) {
            if (sitc != null) {
                sessionFactory.getCurrentSession().delete(sitc);
            }
        } else if (sitc == null) {
            sitc = new ServiceInstanceTenantConfiguration();
            sitc.setTenant(account);
            sitc.setServiceInstance(serviceInstance);
            sessionFactory.getCurrentSession().save(sitc);
        }
        // Settings are merged into the handle's existing map, so keys missing from config are
        // kept; this step also runs when the configuration is being removed.
        if (config != null && account.getTenantHandles() != null) {
            for (TenantHandle tenantHandle : account.getTenantHandles()) {
                if (vsiIdentifier.equals(tenantHandle.getServiceInstanceId())) {
                    if (tenantHandle.getAccountConfig() == null) {
                        tenantHandle.setAccountConfig(new HashMap<String, String>());
                    }
                    tenantHandle.getAccountConfig().putAll(config);
                    tenantHandleDAO.merge(tenantHandle);
                }
            }
        }
    }
}
