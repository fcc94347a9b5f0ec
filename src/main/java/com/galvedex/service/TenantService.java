package com.galvedex.service;

import com.pelvaro.cpbm.platform.spi.BaseConnector;
import com.galvedex.model.AccountType;
import com.galvedex.model.Address;
import com.galvedex.model.BillingInfo;
import com.galvedex.model.Catalog;
import com.galvedex.model.CreditCard;
import com.galvedex.model.DepositRecord;
import com.galvedex.model.PaymentMode;
import com.galvedex.model.PendingChange;
import com.galvedex.model.Service;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceInstanceTenantConfiguration;
import com.galvedex.model.Tenant;
import com.galvedex.model.TenantChange;
import com.galvedex.model.TenantHandle;
import com.galvedex.model.User;
import com.galvedex.model.UserHandle;
import com.galvedex.service.exceptions.NoSuchTenantException;
import com.galvedex.service.exceptions.TenantStateChangeFailedException;
import com.galvedex.service.exceptions.UserLimitServiceException;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.security.access.prepost.PostAuthorize;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.BindingResult;

/**
 * Services for creating and modifying tenants.
 */
public interface TenantService {

    /**
     * SEPARATOR and SPACE hold the same single space but are separate constants, so changing one
     * leaves the other as it is.
     */
    public static final String SEPARATOR = " ";

    public static final String HYPHEN = "-";
    public static final String SPACE = " ";
    public static final String BLANK = "";
    public static final String SYSTEM_TENANT = "00000000";
    /**
     * Sets owner for account.
     * 
     * @param tenant
     *            Tenant for which owner to be set
     * @param user
     *            Owner to be set
     */
    @PreAuthorize("hasRole('ROLE_ACCOUNT_CRUD')")
    public void setOwner(Tenant tenant, User user);

    /**
     * Removes all notifications, roles, etc.
     * 
     * TODO - cleanTenant to look up all associated data and verify it was cleaned up, throwing an
     * exception if something was missed.
     */
    @PreAuthorize("hasRole('ROLE_ACCOUNT_CRUD')")
    public void cleanTenant(Tenant tenant, String comment) throws Exception;

    /**
     * Saves the updated tenant object to the database.
     * 
     * @param tenant
     *            the tenant to save
     * @return the saved tenant
     */
    @PreAuthorize("hasPermission(#tenant,'write') or hasAnyRole('ROLE_ACCOUNT_ADMIN','ROLE_ACCOUNT_BILLING_ADMIN','ROLE_FINANCE_CRUD')")
    public Tenant save(Tenant tenant);

    /**
     * Saves deposit information to an account and changes the state to active.
     * 
     * @param tenant
     *            The tenant being processed
     * @param deposit
     *            The deposit information to save
     */
    @PreAuthorize("hasAnyRole('ROLE_FINANCE_CRUD','ROLE_CLOUD_MANAGEMENT','ROLE_ACCOUNT_ADMIN')")
    public void recordDeposit(Tenant tenant, DepositRecord deposit);

    /**
     * Iterates through each tenant and checks any custom fields against the supplied filter.
     * 
     * @param filter
     *            the HTTP request parameters to filter on
     * @param tenantList
     *            the tenants to filter
     */
    @PostFilter("hasPermission(filterObject, 'read')")
    public List<Tenant> filterByCustomFields(Map<String, String> filter, List<Tenant> tenantList);

    /**
     * Force a refresh of the tenant entity.
     * 
     * @param tenant
     */
    public void refresh(Tenant tenant);

    /**
     * Find the tenant conversion history by accountType
     * 
     * @param tenant
     * @param accountType
     * @return
     */
    @PreAuthorize("hasPermission(#tenant,'read')")
    public TenantChange findTenantConversionByAccountType(Tenant tenant, AccountType accountType);

    /**
     * Convert an account to new accountType. Complete workflow of accountType conversion:
     * <ul>
     * <li>Create tenant change record recording accountType change
     * <li>If account requires credit card or deposit capture it (will also authorize initial credit
     * check amount).
     * <li>Deliver notice to user that their account has converted.
     * </ul>
     * 
     * @param tenant
     * @param billingInfo
     * @param deposit
     *            if account type requires initial deposit, it's provided here
     * @param accountTypeName
     *            name of the account type the account is converted to
     * @param params
     */
    @PreAuthorize("hasPermission(#tenant,'write') or hasRole('ROLE_FINANCE_CRUD')")
    public void convertAccountType(Tenant tenant, BillingInfo billingInfo, BigDecimal deposit,
            String accountTypeName, Map<String, String> params)
            throws TenantStateChangeFailedException;

    /**
     * Manage payment information for an account of a given accountType
     * 
     * @param tenant
     * @param paymentInfo
     *            CSV formatted credit card
     */
    @PreAuthorize("hasPermission(#tenant,'write') or hasRole('ROLE_FINANCE_CRUD')")
    public void editPaymentInfo(Tenant tenant, String paymentInfo);

    /**
     * Overload that also carries browser details. It uses the same access rule as the
     * two-argument form, so keep both annotations in step when changing either.
     */
    @PreAuthorize("hasPermission(#tenant,'write') or hasRole('ROLE_FINANCE_CRUD')")
    public void editPaymentInfo(Tenant tenant, String paymentInfo, Map<String, String> browserDetails);

    /**
     * Unlike the other tenant-changing methods here, no role can stand in for the check. Only
     * write permission on the tenant passes, so a finance or account-admin role alone is refused.
     */
    @PreAuthorize("hasPermission(#tenant,'write')")
    public void createTenantChange(Tenant tenant, Tenant.State oldState,
            AccountType oldAccountType, String action, TenantChange.StateChangeCause stateChangeCause,
            String reason);

    /**
     * Get all trial conversions for a particular billing period
     * 
     * @param periodStartCalendar
     * @return List of tenant changes which require conversion
     */
    @PostFilter("hasPermission(filterObject.tenant, 'read')")
    public List<TenantChange> getTrialConversionsByBillingPeriod(Calendar periodStartCalendar);

    /**
     * Paged form of the trial-conversion query. Entries whose tenant the caller cannot read are
     * dropped after the page is fetched, so a page can hold fewer than maxResults rows.
     */
    @PostFilter("hasPermission(filterObject.tenant, 'read')")
    public List<TenantChange> getTrialConversionsByBillingPeriod(Calendar periodStartCalendar,
            Integer firstResult, Integer maxResults);

    /**
     * Saves changes to a TenantChange.
     * 
     * @param tenantChange
     *            TenantChange to be saved
     */
    public void saveTenantChange(TenantChange tenantChange);

    /**
     * Updates the ServiceInstance tenant configuration.
     */
    public ServiceInstanceTenantConfiguration updateServiceInstanceTenantConfiguration(
            ServiceInstanceTenantConfiguration sitc);

    /**
     * Updates a tenant from the given tenant DTO.
     * 
     * @param tenantDto
     * @param errors
     */
    public void update(com.pelvaro.cpbm.access.Tenant tenantDto, BindingResult errors);

    /**
     * Updates a tenant.
     * 
     * @param tenant
     *            Tenant to be updated
     */
    @PreAuthorize("hasPermission(#tenant, 'write') or hasAnyRole('ROLE_ACCOUNT_ADMIN','ROLE_ACCOUNT_CRUD','ROLE_FINANCE_CRUD')")
    public void update(Tenant tenant);

    /**
     * Returns count of tenants whose name starts within a character range and with a pattern.
     * 
     * @param charRange
     * @param pattern
     * @return count of tenants
     */
    public int getCount(String charRange, String pattern);

    /**
     * Gives a system user for a particular handle.
     * 
     * @param handle
     *            Current handle
     * @return System User
     */
    public User getSystemUser(UserService.Handle handle);

    /**
     * Returns the trial account type.
     * 
     * @return
     */
    public AccountType getTrialAccountType();

    /**
     * Returns the default registration account type.
     * 
     * @return
     */
    public AccountType getDefaultRegistrationAccountType();

    /**
     * Returns a list of all account types.
     * 
     * @return List all account types
     */
    public List<AccountType> getAllAccountTypes();

    /**
     * Paged form of getAllAccountTypes. Like the unpaged form, it declares no access check.
     */
    public List<AccountType> getAllAccountTypes(Integer firstResult, Integer maxResults);

    /**
     * Returns the account type for given name
     * 
     * @param name
     * @return Account Type
     */
    public AccountType getAccountTypeByName(String name);
    
    

    /**
     * Gets the catalog for a particular tenant.
     * 
     * @param tenant
     * @return
     */
    @PreAuthorize("hasPermission(#tenant,'read')")
    public Catalog getTenantCatalog(Tenant tenant);

    /**
     * Gets a list of account types eligible for self registration.
     * 
     * @return a list of eligible account types.
     */
    public List<AccountType> getSelfRegistrationAccounts();

    /**
     * Paged form of getSelfRegistrationAccounts, also without a declared access check.
     */
    public List<AccountType> getSelfRegistrationAccounts(Integer firstResult, Integer maxResults);

    /**
     * Returns the account types eligible for manual registration.
     * 
     * @return
     */
    public List<AccountType> getManualRegistrationAccountTypes();

    /**
     * Paged form of getManualRegistrationAccountTypes, also without a declared access check.
     */
    public List<AccountType> getManualRegistrationAccountTypes(Integer firstResult,
            Integer maxResults);

    /**
     * Creates an account from the given tenant and user DTOs.
     * 
     * @param tenantDto
     * @param userDto
     * @param channelParam
     * @param accountTypeId
     * @param errors
     * @return
     */
    @PreAuthorize("hasRole('ROLE_ACCOUNT_CRUD')")
    public com.pelvaro.cpbm.access.Tenant createAccount(com.pelvaro.cpbm.access.Tenant tenantDto,
            com.pelvaro.cpbm.access.User userDto, String channelParam, String accountTypeId,
            BindingResult errors);

    /**
     * Creates an account for the given tenant and owner.
     * 
     * @param tenant
     * @param user
     * @param channelParam
     * @param accountTypeId
     */
    @PreAuthorize("hasRole('ROLE_ACCOUNT_CRUD')")
    public Tenant createAccount(Tenant tenant, User user, String channelParam, String accountTypeId);

    /**
     * Returns a list of account types that the given account type can be converted to
     * 
     * @param accountType
     * @return
     */
    public List<AccountType> getAllowedTargetAccountTypes(AccountType accountType);

    /**
     * Paged form taking the account type directly. No access rule is declared.
     */
    public List<AccountType> getAllowedTargetAccountTypes(AccountType accountType,
            Integer firstResult, Integer maxResults);

    /**
     * Returns a list of account types that the given tenant can be converted to
     * 
     * @param tenant
     * @return
     */
    public List<AccountType> getAllowedTargetAccountTypes(Tenant tenant);

    /**
     * Tenant-based paged form. No read check on the tenant is declared here, unlike the
     * pending-change queries.
     */
    public List<AccountType> getAllowedTargetAccountTypes(Tenant tenant, Integer firstResult,
            Integer maxResults);

    /**
     * Returns the pending changes of a tenant awaiting approval.
     * 
     * @param tenant
     * @return
     */
    @PostFilter("hasPermission(filterObject.tenant, 'read')")
    public List<PendingChange> getPendingChangesForApproval(Tenant tenant);

    /**
     * The read check runs on each returned entry after paging, so the page may come back shorter
     * than maxResults.
     */
    @PostFilter("hasPermission(filterObject.tenant, 'read')")
    public List<PendingChange> getPendingChangesForApproval(Tenant tenant, Integer firstResult,
            Integer maxResults);

    /**
     * 
     * @param tenant
     * @param type
     * @return
     */
    @PostFilter("hasPermission(filterObject.tenant, 'read')")
    public List<PendingChange> getPendingChangesForApproval(Tenant tenant, PendingChange.ChangeType type);

 
    /**
     * Filters by one change type. Entries are dropped after the page is fetched, so short pages
     * are possible.
     */
    @PostFilter("hasPermission(filterObject.tenant, 'read')")
    public List<PendingChange> getPendingChangesForApproval(Tenant tenant, PendingChange.ChangeType type,
            Integer firstResult, Integer maxResults);

    /**
     * 
     * @param tenant
     * @return
     */
    @PostFilter("hasPermission(filterObject.tenant, 'read')")
    public List<PendingChange> getPendingConversions(Tenant tenant);
  
    /**
     * Paged pending conversions, post-filtered on the tenant like the other pending-change
     * queries.
     */
    @PostFilter("hasPermission(filterObject.tenant, 'read')")
    public List<PendingChange> getPendingConversions(Tenant tenant, Integer firstResult,
            Integer maxResults);
    
    /**
     * Lookups by payment mode and by id declare no access check.
     */
    public AccountType getAccountTypeByPaymentMode(PaymentMode paymentMode);
    
    public AccountType getAccountTypeById(String accountTypeId);

    /**
     * Processes the pending changes of a tenant.
     * 
     * @param tenant
     */
    @PreAuthorize("hasPermission(#tenant,'write')")
    @Deprecated
    public void processPendingChanges(Tenant tenant);

    /**
     * Converts the tenant to the change's target account type, with the change's payment info.
     */
    public void convertAccountType(Tenant tenant, PendingChange pendingChange);

    /**
     * Returns the most recent state change of a tenant.
     * 
     * @param tenant
     * @return
     */
    @PreAuthorize("hasPermission(#tenant,'read')")
    public TenantChange getMostRecentTenantStateChange(Tenant tenant);

    /**
     * Account-type counterpart of getMostRecentTenantStateChange, guarded by the same read
     * permission on the tenant.
     */
    @PreAuthorize("hasPermission(#tenant,'read')")
    public TenantChange getMostRecentTenantAccountTypeConversion(Tenant tenant);

    /**
     * Returns the state changes of a tenant.
     * 
     * @param tenant
     * @return
     */
    @PreAuthorize("hasRole('ROLE_ACCOUNT_CRUD')")
    public List<TenantChange> getStateChanges(Tenant tenant);

    /**
     * The paged history is guarded by role alone. Read permission on the tenant is not enough
     * without ROLE_ACCOUNT_CRUD.
     */
    @PreAuthorize("hasRole('ROLE_ACCOUNT_CRUD')")
    public List<TenantChange> getStateChanges(Tenant tenant, Integer firstResult,
            Integer maxResults);

    /**
     * Returns the deposit record of a tenant.
     * 
     * @param tanent
     * @return
     */
    public DepositRecord getDepositRecordByTenant(Tenant tanent);

    /**
     * Get a list of notional billing tenants
     * 
     * @return List of notional billing tenants
     */
    @PreAuthorize("hasPermission(#tenant,'read')")
    public List<Tenant> getNotionalBillingTenants(Integer firstResult, Integer maxResults);

    /**
     * Get all user suffix values for all tenants
     * 
     * @return All user suffixes
     */
    @Transactional
    public List<String> getSuffixList();

    /** Validates user limit count **/
    @PreAuthorize("hasRole('ROLE_ACCOUNT_CRUD')")
    public void validateUserLimit(Tenant tenant, Long userLimit) throws UserLimitServiceException;

    
    /**
     * Paging is applied before the post-filter removes tenants the caller cannot read. A page may
     * therefore hold fewer than pageSize tenants even when more match, so a short page does not
     * mean the end of the results.
     */
    @Transactional
    @PostFilter("hasPermission(filterObject, 'read')")
    public List<Tenant> list(int start, int pageSize, String name, String state, boolean allTenants, String type, String byDateMethod, String startDate, String endDate, String email, Map<String,String>customFields, String sortField, String order);

    /**
     * Takes the same filters as list, without paging, allTenants or byDateMethod. No read filter
     * is declared here, so this count can be larger than the number of tenants list shows for the
     * same criteria.
     */
    @Transactional
    public int count(String name, String state, String type, String startDate, String endDate, String email,Map<String,String>customFields, String sortField, String order);

    /** returns the count of tenant handles that match state and serviceInstanceUUID **/
    @Transactional
    public int count( String state, String serviceInstanceUUID);


    
    /**
     * The check runs after the lookup. A null result is let through, but a tenant the caller
     * cannot read raises an access-denied error instead of being returned.
     */
    @Transactional
    @PostAuthorize("returnObject == null or hasPermission(returnObject, 'read')")
    public Tenant get(String id) throws NoSuchTenantException;


    /**
     * Same post-check as get: a null result passes, and a tenant the caller cannot read is denied
     * after the lookup has already run.
     */
    @Transactional
    @PostAuthorize("returnObject == null or hasPermission(returnObject, 'read')")
    public Tenant getTenantByParam(String paramName, Object paramValue, boolean includeDeleted) throws NoSuchTenantException;

   
    /**
     * Guarded by role only, so write permission on the tenant neither grants nor is needed for
     * deletion. A failed state change surfaces as the checked TenantStateChangeFailedException.
     */
    @Transactional
    @PreAuthorize("hasRole('ROLE_ACCOUNT_CRUD')")
    public void delete(String guid, String reason, TenantChange.StateChangeCause changeCause) throws TenantStateChangeFailedException;


    /**
     * Changes the state of the Tenant
     * 
     * @param guid
     *            the tenant id
     * @param state
     *            Tenant state in string format
     * @param reason
     *            reason for the change
     * @param comment
     *            comment for the change
     */
    @Transactional
    @PreAuthorize("hasRole('ROLE_ACCOUNT_CRUD')")
    public void changeState(String guid, String state, String reason, String comment)
            throws TenantStateChangeFailedException;
   
    
    /**
     * Updates the address of an account.
     * 
     * @param guid
     * @param address
     * @return
     */
    @Transactional
    @PreAuthorize("hasAnyRole('ROLE_ACCOUNT_MGMT',) or hasPermission(#tenant,'usermgmt')")
    public Tenant updateTenant(String guid, Address address);
    
    
    /**
     * Gets the system tenant.
     * 
     * @return the system tenant
     */
    @Transactional
    public Tenant getSystemTenant();

    /**
     * Gets the tenant handle based on the handle and the service instance.
     * 
     * @param fromHandle the tenant handle
     * @param serviceInstanceUUID uuid of the service instance the handle belongs to
     * @return the tenant handle
     */
    public TenantHandle getTenantHandleByHandle(String fromHandle, String serviceInstanceUUID);
    
    
    /**
     * Enables a service for a tenant. Provisions the account in the service and enables metering
     * and portal items.
     * 
     * @param tenant
     *            for which a service is to be enabled
     * @param serviceInstanceUuid
     *            uuid of the service instance
     * @param params
     *            service parameters
     * 
     * @return Returns a Map. The Key is a service instance name which failed
     *         provisioning. Values are account handles and error message describing the failure
     */
    @Deprecated
    @PreAuthorize("hasAnyRole('ROLE_ACCOUNT_MGMT',) or hasPermission(#tenant,'usermgmt')")
    public Map<String, List<String>> enableServiceForTenant(Tenant tenant, String serviceInstanceUuid, Map<String,String> params);

    
    /**
     * No access rule is declared for this connector lookup.
     */
    public List<BaseConnector> getConnectorsOfEnabledServices(Tenant tenant) ;
    
    /**
     * Handles any precondition checks or events
     * 
     * @param tenant
     * @param newAccountType
     */
    public void preAccountTypeConversion(Tenant tenant, AccountType newAccountType);


    /**
     * 
     * @param tenant
     * @return List of Service Instances
     */
    public List<ServiceInstance> getEnabledCSInstances(Tenant tenant);
    
    
    /**
     *Gets the handle of the tenant with the given uuid for the given service instance. 
     * 
     * @param tenantUuid
     * @param serviceInstanceUuid
     * @return
     */
    public TenantHandle getTenantHandle(String tenantUuid, String serviceInstanceUuid); 
    
    /** check if tenant can add more user.. checks user limit **/
    public boolean isAllowedToAddUser(Tenant tenant);
    
 
    /**
     * 
     * @param firstResult
     * @param maxResults
     * @param name
     * @param state
     * @param allTenants
     * @param type
     * @param byDateMethod
     * @param searchStartDate
     * @param searchEndDate
     * @param searchField
     * @param customFields
     * @param sortField
     * @param order
     * @return
     */
    @Transactional
    @PostFilter("hasPermission(filterObject, 'read')")
    public List<Tenant> listTenants(int firstResult, int maxResults, String name, String state, boolean allTenants, String type, String byDateMethod, String searchStartDate, String searchEndDate, String searchField, Map<String,String>customFields, String sortField, String order);

    /**
     * isSyncWithPrimary is a Boolean wrapper, so null is a possible argument distinct from false.
     */
    @Transactional
    @PreAuthorize("hasAnyRole('ROLE_ACCOUNT_MGMT',) or hasPermission(#tenant,'usermgmt')")
    public Tenant updateTenant(String id, Address address, String companyName, String discount, String creditLimit, String usersLimit, Boolean isSyncWithPrimary, Address secondaryAddress);
    
    
    /**
     * Deprecated variant that takes the tenant as a String rather than a Tenant.
     */
    @Deprecated
    @PreAuthorize("hasPermission(#tenant,'write') or hasRole('ROLE_FINANCE_CRUD')")
    public void convertAccountType(String tenant, BillingInfo billingInfo, String initialPayment, String accountTypeId, Map<String,String> browserDetails);
    
    
    
    /**
     * enabled is a Boolean wrapper, so null is a possible argument distinct from false.
     */
    @PreAuthorize("hasPermission(#tenant,'read')")
    public Map<String, List<ServiceInstance>> getServiceInstances(Tenant tenant, String category, String serviceType, Boolean enabled); 

    

    /**
     * Both conditions must hold. The caller needs one of the two roles and also write permission
     * on the tenant the given user belongs to, read through user.tenant.
     */
    @PreAuthorize("hasAnyRole('ROLE_ACCOUNT_MGMT', 'ROLE_ACCOUNT_ADMIN') and hasPermission(#user.tenant,'write')")
    public UserHandle enableService(User user, String serviceInstanceUuid, Map<String, String> params); 
    

    /**
     * No access rule is declared here.
     */
    public Set<Service> getEnabledServices(Tenant tenant) ; 
    
    /**
     * Same access rule as the other convertAccountType overloads. It declares throws Exception, so
     * every caller must catch or propagate a checked exception.
     */
    @PreAuthorize("hasPermission(#tenant,'write') or hasRole('ROLE_FINANCE_CRUD')")
    public void convertAccountType(Tenant tenant, CreditCard creditCard, Address address, BigDecimal deposit, String comment, Map<String, String> params, String ipAddress, Locale defaultLocale, User modifier, boolean removeFromTrialsOrCancel) throws Exception;


    /**
     * Separate from getConnectorsOfEnabledServices. Both take a tenant and declare no access
     * check.
     */
    public List<BaseConnector> getEnabledConnectors(Tenant tenant);

    /**
     * Enable Service based on params, for a Tenant.
     */
    @PreAuthorize("hasAnyRole('ROLE_ACCOUNT_MGMT') or hasPermission(#tenant,'usermgmt')")
    public void enableService(Tenant tenant, String externalHandle, Map<String, String> params, boolean waitTillComplete);

    public TenantHandle getLatestTenantHandle(String externalHandle, String externalHandleType);

    /**
     * status is a Boolean wrapper, so null is a possible argument distinct from false.
     */
    public void setServiceInstanceTenantConfiguration(Tenant account, String vsiIdentifier, Boolean status, Map<String, String> config);

    public ServiceInstanceTenantConfiguration getServiceInstanceTenantConfiguration(Tenant account, String vsiIdentifier);
    
    public boolean isInCurrentSession(Tenant tenant);
    
    public Tenant updateTenantHandles(String guid, TenantHandle fromHandle, TenantHandle toHandle);
   
    /**
     * Search fields for tenant lookup. Each constant pairs its identifier with a display label.
     */
    public enum SearchFields {
        
      /**
       * For example, accountId.getName() returns "accountId", while getPropertyName() returns
       * "Account Id".
       */
      accountId( "Account Id"), 
      /**
       * This constant is itself called name, so name.getName() returns "name".
       */
      name ("Account Name" ),
      owner ("Owner Name" );
        
        
        private final String propertyName;
        SearchFields( String propName ) {
            propertyName = propName;
        }
        
        /**
         * Returns the constant's identifier, not its label. Enum.name() is final, so this getter
         * only delegates to it, and renaming a constant changes what it returns.
         */
        public String getName () {
            return name();
        }
        
        /**
         * Display label fixed at construction. Editing it does not affect getName().
         */
        public String getPropertyName() {
            return propertyName;
        }
       
    }
}
