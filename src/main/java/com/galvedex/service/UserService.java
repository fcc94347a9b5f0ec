package com.galvedex.service;

import com.pelvaro.cpbm.platform.spi.Connector;
import com.galvedex.internal.service.EmailService;
import com.galvedex.model.Profile;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.model.UserAlertPreferences;
import com.galvedex.model.UserHandle;
import com.galvedex.service.exceptions.NoSuchUserException;
import com.galvedex.service.exceptions.TenantMaxUserLimitExhaustedException;
import com.galvedex.service.exceptions.TenantRequiredException;
import com.galvedex.service.exceptions.UserAlreadyExistsException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.security.access.prepost.PostAuthorize;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.BindingResult;

/**
 * Service for user related operations.
 *
 */
public interface UserService {

    /**
     * Fixed system users; each constant carries the database id of its user, ROOT "1" and PORTAL
     * "2".
     */
    enum Handle {
        ROOT("1"), PORTAL("2");

        private final String dbId;

        private Handle(String id) {
            this.dbId = id;
        }

        /**
         * Returns the database id string given to the constant, not a username.
         */
        public String getSystemUerId() {
            return dbId;
        }

        /**
         * Always throws, so callers cannot use a constant name as the root username; resolve it
         * through getSystemUser instead.
         */
        public String getName() {
            throw new InternalError("'root' no longer refers to the system root user. Use getSystemUser() to find the root user and its username.");
        }
    };

    /**
     * Fields a user search may match on; the constant name is the request key and propertyName the
     * display label.
     */
    public enum SearchFields {
        username("Username"),
        email("Email");

        private final String propertyName;

        private SearchFields(String propertyName) {
            this.propertyName = propertyName;
        }

        /**
         * Same as name(), so "username" or "email", matching the enum constant exactly.
         */
        public String getName() {
            return name();
        }

        public String getPropertyName() {
            return propertyName;
        }
    }

    /** Returns the system user. */
    User getSystemUser(Handle handle);

    /**
     * Creates user in tenant.
     *
     * @param user
     * @param tenant
     */
    @PreAuthorize("hasPermission(#tenant, 'usermgmt') or hasRole('ROLE_ACCOUNT_USER_CRUD')")
    public void createUserInTenant(User user, Tenant tenant) throws TenantRequiredException, UserAlreadyExistsException;

    /**
     * Creates user in tenant.
     *
     * @param user
     * @param tenant
     * @param bindingResult
     *
     * @throws TenantRequiredException
     * @throws UserAlreadyExistsException
     */
    @PreAuthorize("hasPermission(#tenant.object, 'usermgmt') or hasRole('ROLE_ACCOUNT_USER_CRUD')")
    public void createUserInTenant(com.pelvaro.cpbm.access.User user, com.pelvaro.cpbm.access.Tenant tenant,
            BindingResult bindingResult) throws TenantRequiredException, UserAlreadyExistsException;

    /**
     * Creates a new user in the given tenant.
     * 
     * @param user
     *            the object representing the user to create
     * @param tenant
     *            the tenant to whom this new user should be added
     * @param customEMailInfo
     *            custom values for the mail that announces the new user
     * @throws TenantMaxUserLimitExhaustedException
     *             if the tenant argument has already reached its limit on
     *             the number of allowed users.
     * @throws TenantRequiredException
     *             if a RegularUser is provided without a Tenant.
     * @throws UserAlreadyExistsException
     *             if the user argument's name already exists in the
     *             database.
     */
    @PreAuthorize("hasPermission(#tenant, 'usermgmt') or hasRole('ROLE_ACCOUNT_USER_CRUD')")
    public void create(User user, Tenant tenant, Map<String, String> customEMailInfo)
            throws TenantRequiredException, UserAlreadyExistsException, TenantMaxUserLimitExhaustedException;

    /**
     * Creates user in tenant.
     * 
     * @param user
     * @param tenant
     * @param customEMailInfo
     * 
     * @throws TenantRequiredException
     * @throws UserAlreadyExistsException
     */
    @PreAuthorize("hasPermission(#tenant, 'usermgmt') or hasRole('ROLE_ACCOUNT_USER_CRUD')")
    public void createUserInTenant(User user, Tenant tenant, Map<String, String> customEMailInfo)
            throws TenantRequiredException, UserAlreadyExistsException;

    /**
     * Creates user in tenant.
     * 
     * @param user
     * @param tenant
     * @param customEMailInfo
     * @param bindingResult
     * 
     * @throws TenantRequiredException
     * @throws UserAlreadyExistsException
     */
    @PreAuthorize("hasPermission(#tenant.object, 'usermgmt') or hasRole('ROLE_ACCOUNT_USER_CRUD')")
    public void createUserInTenant(com.pelvaro.cpbm.access.User user, com.pelvaro.cpbm.access.Tenant tenant,
            Map<String, String> customEMailInfo, BindingResult bindingResult) throws TenantRequiredException,
            UserAlreadyExistsException;

    /**
     * The check runs after the lookup; a null result passes, otherwise the caller needs usermgmt
     * on the returned user's tenant.
     */
    @PostAuthorize("returnObject == null or hasPermission(returnObject.tenant, 'usermgmt')")
    User verifyAuthorization(long userId, String authorization, long generationTime);

    /**
     * Carries no security annotation, so any checking happens inside the implementation.
     */
    public void verifyAuthorization(User actor, String authorization, long generationTime);

    /**
     * Updates user details.
     * @param user
     * @return
     */
    @PreAuthorize("hasPermission(#user, 'write') or hasRole('ROLE_ACCOUNT_USER_CRUD')")
    User save(User user);

    /**
     * Updates user details.
     * @param user
     * @param bindingResult
     * @return
     */
    @PreAuthorize("hasPermission(#user.object, 'write') or hasRole('ROLE_ACCOUNT_USER_CRUD')")
    com.pelvaro.cpbm.access.User save(com.pelvaro.cpbm.access.User user, BindingResult bindingResult);

    /**
     * Permission is checked on the user being deleted, not on deletedBy.
     */
    @PreAuthorize("hasPermission(#user, 'delete') or hasRole('ROLE_ACCOUNT_USER_CRUD')")
    void deleteUser(User user, User deletedBy) throws NoSuchUserException;

    /**
     * Same check as the two-argument form, on the user being deleted; reason goes with the deletion.
     */
    @PreAuthorize("hasPermission(#user, 'delete') or hasRole('ROLE_ACCOUNT_USER_CRUD')")
    void deleteUser(User user, User deletedBy, String reason) throws NoSuchUserException;

    /**
     * Throws NoSuchUserException when the user cannot be found.
     */
    public void resendVerificationEmail(User user) throws NoSuchUserException;

    /**
     * Refreshes the given instance in place; reload returns a user instead.
     */
    void refresh(User user);

    /**
     * Reloads user details from the database. Use when a user object is stale
     * because it's changed in another session.
     * @param user
     * @return
     */
    User reload(User user);

    /**
     * Activates the given user
     * @param user
     */
    @PreAuthorize("hasRole('ROLE_USER_CRUD')")
    void activate(User user);

    /**
     * Converts the given user to a regular user.
     * @param user
     */
    @PreAuthorize("hasRole('ROLE_USER_CRUD')")
    void convertUserToRegular(User user);

    /**
     * Updates the user details
     * @param user
     */
    void update(User user);

    /**
     * Updates the user details
     * @param user
     * @param sendEmailVerification send a verification request when the user's email is not verified
     */
    void update(User user, boolean sendEmailVerification);

    /**
     * Disables the given user
     * @param user
     */
    @Deprecated
    @PreAuthorize("hasPermission(#user, 'write')")
    void disable(User user);

    /**
     * Disables the given user and sends an email notification regarding the user being deactivated.
     * @param user User to deactivate
     */
    @PreAuthorize("hasPermission(#user, 'write')")
    void disableAndSendDeactivationMail(User user);

    /**
     * Enables the given user
     * @param user
     */
    @Deprecated
    @PreAuthorize("hasPermission(#user, 'write')")
    void enable(User user);

    /**
     * Enables the given user and sends an email notification regarding the user being activated.
     * @param user User to activate
     */
    @PreAuthorize("hasPermission(#user, 'write')")
    void enableAndSendActivationMail(User user);

    /**
     * Updates the user password
     *
     * @param username
     * @param password
     * @return
     */
    boolean updateUserPassword(String username, String password);

    /**
     * Updates the Internal user.
     * @param iUser
     */
    @PreAuthorize("hasRole('ROLE_USER_CRUD')")
    void updateInternalUser(User iUser);

    /**
     * Renders the template with templateData in the requested locale and returns the text.
     */
    String getEmailTemplateAsStringByLocale(EmailService.EmailTemplate emailTemplate,Map<String, Object> templateData,String templateLocale);

    /**
     * Looks up the user in the configured directories.
     * 
     * @param userName
     * @return Map: 
     * 		Key: username 
     * 		Value: specific directory corresponding to the profile where the user was found.
     */
    HashMap<String, String> locateUserInAd(String userName, boolean useConfigSearchHandle)
    		throws NoSuchUserException;
    
    /**
     * @param first
     * @param rows
     * @param searchString
     * @param sortField
     * @param ascending
     * @param state
     * @param tenantId 
     * @param charRange
     * @return 
     */
    @Transactional
    @PostFilter("hasPermission(filterObject, 'read')")
    List<User> list(int first, int rows, String searchString,
            String sortField, boolean ascending, String state, String tenantId, String charRange);

    /**
     * Results are filtered after the query, so a page may hold fewer than rows entries when some
     * users are not readable.
     */
    @Transactional
    @PostFilter("hasPermission(filterObject, 'read')")
    List<User> listUsers(int first, int rows, final String searchString,
            final String sortField, final boolean ascending, final String tenantId);

    /**
     * Counts are not ACL filtered, so they can exceed what list returns for the same arguments.
     */
    @Transactional
    int count(String searchString, Boolean status, String tenantId, String charRange);

    /**
     * A null status leaves status out of the count, as the Boolean type allows.
     */
    @Transactional
    int count(Boolean status, String serviceInstanceUUID);

    
    /**
     * @param uuid
     * @return
     */
    @Transactional
    @PostAuthorize("returnObject == null or hasPermission(returnObject, 'read') or hasRole('ROLE_PROFILE_CRUD')")
    User get(String uuid);

    /**
     * Returns the user having the specified parameter and the value. Checks ACL for read permission.
     * param name
     * param value
     * param includeRemoved
     * return the user if ACL permission is granted.
     * throws NoSuchUserException if the user does not exist.
     */
    @Transactional
    @PostAuthorize("returnObject == null or hasPermission(returnObject, 'read') or hasRole('ROLE_PROFILE_CRUD')")
    User getUserByParam(String name, Object paramValue, boolean includeRemoved) throws NoSuchUserException;
    
    /**
     * Create unique API key and secret key for the user
     *
     * @return
     */
    @Transactional
    String[] createApiKeyAndSecretKey();

    /**
     * Generate API key and secret key for users
     */
    @Transactional
    @PreAuthorize("hasPermission(#user, 'write') or hasRole('ROLE_ACCOUNT_USER_CRUD')")
    void generateApiKeyAndSecretKey(User user);

    /**
     * isApiKeyField picks the column: true matches the API key, false the secret key.
     */
    @Transactional
    User getUserByApiOrSecretKey(String key, boolean isApiKeyField);

    /**
     * Method to update user details.
     * @return
     */
    @Transactional
    @PreAuthorize("hasAnyRole('ROLE_USER_CRUD','ROLE_ACCOUNT_USER_CRUD','ROLE_PROFILE_CRUD')")
    User updateUser(String uuid, String firstName, String lastName, String timeZone, 
            String locale, String phoneNumber);

    /**
     * Checks if the user is allowed to execute the operation specified by authority string
     * @param user
     * @param authority
     */
    boolean hasAuthority(User user, String authority);

    /**
     * Checks if the user is allowed to execute any of the operation specified by authority strings
     * @param user
     * @param authorities
     */
    boolean hasAnyAuthority(User user, String... authorities);

    /**
     * Returns list of users in a tenant with a specific profile
     * @param tenant
     * @param startrow
     * @param count
     */
    List<User> getUsersInTenantByProfile(Tenant tenant, Integer startrow, Integer count, Profile profile);

    /**
     * Method to get whether the user has any active usage in service instances
     * @param user
     * @return
     */
    boolean isUserHasAnyActiveCloudService(User user);

    /**
     * Returns every handle matching the instance and handle id; the list can be empty.
     */
    List<UserHandle> getUserHandlesByInstanceAndHandle(String cloudServiceInstanceUuid,
            String handleId);

    /**
     * Sets up the given user to hand off its credentials to the cloud stack.
     * 
     * @param user
     *            the object representing the user to be created in the
     *            cloud stack.
     */
    void setupUserForCloudOps(User user, Connector connector);

    /**
     * Maps each cloud service instance to a Boolean status for this user.
     */
    Map<ServiceInstance, Boolean> getCloudServiceInstanceStatusMap(User user);

    /**
     * Like getCloudServiceInstanceStatusMap, but limited to instances the user's tenant has
     * enabled.
     */
    Map<ServiceInstance, Boolean> getTenantEnabledCloudServiceInstanceStatusMap(User user);

    List<ServiceInstance> getCloudServiceInstance(User user, String category);

    List<String> getAllAccessibleCloudServiceCategories(User user);

    /**
     * Passes with ROLE_ACCOUNT_MGMT or with usermgmt permission on the tenant.
     */
    @Deprecated
    @PreAuthorize("hasAnyRole('ROLE_ACCOUNT_MGMT') or hasPermission(#tenant,'usermgmt')")
    Map<String, Boolean> enableServices(Tenant tenant, User user);

    /**
     * Looks up one handle of the user by service instance uuid.
     */
    UserHandle getUserHandleByServiceInstanceUuid(String userUuid, String serviceInstanceUuid);

    /**
     * Sends deactivation email for the user.
     * param user
     * exception NoSuchUserException
     */
    public void sendDeactivationMail(User user) throws NoSuchUserException;

    /**
     * Send the reset password email to the User object and record an event with the given message
     * param user User to which to send the mail
     * param message Message code of the event recorded for the mail
     * param messageArguments Arguments of that message
     */
    public void sendResetPasswordMail(User user, String message, String messageArguments) throws NoSuchUserException;

    /**
     * Can throw NoSuchUserException; the returned preferences carry the primary address.
     */
    UserAlertPreferences setPrimaryEmailAddress(User user,
            UserAlertPreferences alertPreferences) throws NoSuchUserException;

    /**
     * Send the activation email to the User object and record an event with the given message
     * param user User to which to send the mail
     * param message Message code of the event recorded for the mail
     * param messageArguments Arguments of that message
     */
    public void sendActivationMail(User user, String message, String messageArguments) throws NoSuchUserException;

    /**
     * Updates User
     *
     * param user user contain cloudUser and pojo User.
     * param bindingResult bindingResult for errors
     * return pojo user object with modified info
     */
    @Transactional
    @PreAuthorize("hasPermission(#user.object, 'write') or hasAnyRole('ROLE_USER_CRUD','ROLE_ACCOUNT_USER_CRUD','ROLE_PROFILE_CRUD')")
    User update(com.pelvaro.cpbm.access.User user, BindingResult bindingResult);

    /**
     * Authenticates a username and password against the configured directory service.
     * param username
     * param password
     * return true, if the username/password combo was correct; false otherwise
     */
    boolean authenticateUserInDirectoryService(String username, String password);

    /**
     * Returns list of cloud service instances matching an instance name
     * @param user
     * @param svcIName
     * @param searchString
     * @return
     */
    List<ServiceInstance> getServiceInstance(User user, String svcIName,
            String searchString);

	/**
	 * Needs write permission on the user; no role grants it here.
	 */
	@PreAuthorize("hasPermission(#user,'write')")
	void enableServices(User user);

    /**
     * Needs write permission on the user being registered with the named cloud service.
     */
    @PreAuthorize("hasPermission(#user,'write')")
    void publishServiceUserRegister(User user, String cloudServiceName);

    /**
     * Same as enableServices(User), limited to one service instance.
     */
    @PreAuthorize("hasPermission(#user,'write')")
    void enableServices(User user, ServiceInstance serviceInstance);

    /**
     * Carries no security annotation, unlike the enable calls next to it.
     */
    public UserHandle getLatestUserHandle(String cloudServiceName, String userHandle);

    /**
     * Applies to every user of the tenant; same check as enableServices(Tenant, User).
     */
    @PreAuthorize("hasAnyRole('ROLE_ACCOUNT_MGMT') or hasPermission(#tenant,'usermgmt')")
    void enableServiceAllUsers(Tenant tenant, String serviceName);

    /**
     * Tells whether the given user belongs to the current session.
     */
    boolean isInCurrentSession(User user);

    /** Updates the user ids and user handles of the user and user handle respectively.
     *
     * @param userId ID of the user
     * @param newUserHandle New UserHandle to replace the old one
     * @param oldUserHandle Old UserHandle of the user's UserHandle collection
     * @return Updated user
     */
    @PreAuthorize("hasRole('ROLE_ACCOUNT_USER_CRUD')")
    User updateUserHandles(String userId, UserHandle newUserHandle, UserHandle oldUserHandle);
}
