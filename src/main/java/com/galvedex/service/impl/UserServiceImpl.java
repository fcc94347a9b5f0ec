/*
 * Manages portal users across the relational store, an LDAP mirror, billing, event publishing and
 * external service connectors. Creating a user checks the tenant and name uniqueness, fills
 * defaults, generates API and secret keys, then persists to the database and LDAP, grants
 * privileges, initializes billing, publishes creation events and registers the user with OSS
 * connectors. Lifecycle methods such as activate, enable, disable and deleteUser change flags on
 * the User, walk the connectors reached through the user's handles, call each connector's user
 * lifecycle handler and then persist. Many paths rely on getUserHandleByServiceInstanceUuid to
 * decide whether the user already has an account on a service instance. Listing and counting build
 * HQL strings with named parameters.
 */
package com.galvedex.service.impl;

import com.pelvaro.cpbm.platform.admin.service.ConnectorConfigurationManager;
import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.pelvaro.cpbm.platform.spi.BaseConnector;
import com.pelvaro.cpbm.platform.spi.CloudConnectorFactory;
import com.pelvaro.cpbm.platform.spi.Connector;
import com.galvedex.event.EmailVerified;
import com.galvedex.event.PasswordResetRequest;
import com.galvedex.event.PortalEvent;
import com.galvedex.event.UserActivateEmail;
import com.galvedex.event.UserCreation;
import com.galvedex.event.UserDeactivateEmail;
import com.galvedex.event.UserDeletion;
import com.galvedex.event.VerifyEmailRequest;
import com.galvedex.internal.service.DirectoryService;
import com.galvedex.internal.service.EmailService;
import com.galvedex.internal.service.EventService;
import com.galvedex.internal.service.SubscriptionService;
import com.galvedex.model.Event;
import com.galvedex.model.Profile;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.Subscription;
import com.galvedex.model.Tenant;
import com.galvedex.model.TenantHandle;
import com.galvedex.model.User;
import com.galvedex.model.UserAlertPreferences;
import com.galvedex.model.UserHandle;
import com.galvedex.persistence.AddressDAO;
import com.galvedex.persistence.UserAlertPreferencesDAO;
import com.galvedex.persistence.ServiceInstanceDao;
import com.galvedex.persistence.UserDAO;
import com.galvedex.persistence.UserHandleDAO;
import com.galvedex.persistence.UserLdapDAO;
import com.galvedex.portal.config.Configuration;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.service.BeanValidatorService;
import com.galvedex.service.ChannelService;
import com.galvedex.service.EmailTemplateService;
import com.galvedex.service.TenantService;
import com.galvedex.service.UserService;
import com.galvedex.service.billing.BillingAdminService;
import com.galvedex.service.exceptions.NoSuchUserException;
import com.galvedex.service.exceptions.StatementAlreadyProvisionedException;
import com.galvedex.service.exceptions.TenantMaxUserLimitExhaustedException;
import com.galvedex.service.exceptions.TenantRequiredException;
import com.galvedex.service.exceptions.UserAlreadyExistsException;
import com.galvedex.service.exceptions.UserAuthorizationInvalidException;

import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.ObjectRetrievalFailureException;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.BindingResult;

/**
 * Registered as the bean named "userService"; callers are expected to reach these methods through
 * that bean so the transaction and permission annotations take effect.
 */
@Service("userService")
public class UserServiceImpl extends AbstractService implements UserService {
    private static Logger logger = Logger.getLogger(UserServiceImpl.class);

    /**
     * Used only by create, to resolve the message of the exception thrown when the tenant's user
     * limit is reached, in the configured default locale.
     */
    @Resource(name = "messageSource")
    private MessageSource messagesource;

    /**
     * Supplies the authorization expiry, default locale and timezone, and the flag that suffixes
     * usernames with the tenant's username suffix.
     */
    @Autowired
    private Configuration config;

    @Autowired
    private UserDAO userDAO;

    /**
     * LDAP mirror of the user; create, update and deleteUser each write to it after or alongside
     * the database change.
     */
    @Resource(name = "userLdapDAO")
    private UserLdapDAO userLdapDAO;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private EmailTemplateService emailTemplateService;

    @Autowired
    private DirectoryService directoryService;

    @Autowired
    private SubscriptionService subscriptionService;

    @Autowired
    private ServiceInstanceDao serviceInstanceDao;

    @Autowired
    private ChannelService channelService;

    @Autowired
    private AddressDAO addressDAO;

    @Autowired
    private EventService eventService;

    /**
     * Resolves connectors from service instance uuids and lists service instances, both all of
     * them and those of the OSS or cloud type.
     */
    @Autowired
    private ConnectorManagementService connectorManagementService;

    /**
     * Maps a service instance uuid to its ServiceInstance; used by the cloud-instance queries and
     * by enableServicesForUser.
     */
    @Autowired
    private ConnectorConfigurationManager configurationManager;

    @Autowired
    private UserHandleDAO userHandleDAO;

    @Autowired
    private BillingAdminService billingAdminService;

    /**
     * Used by the overloads that take a BindingResult; they validate the access wrapper first and
     * only act on the wrapped model when no errors were recorded.
     */
    @Autowired
    private BeanValidatorService beanValidatorService;

    /**
     * Used only by setPrimaryEmailAddress to store the alert preference after its address is
     * swapped with the user's.
     */
    @Autowired
    private UserAlertPreferencesDAO userAlertPreferencesDAO;

    /**
     * Returns predefined user for the specified handle.
     *
     * @param handle
     *            the pre-defined user handle
     * @return the user
     */
    @Override
    @Transactional
    public User getSystemUser(Handle handle) {

        // Looks up by "id" with the handle's system user id; the false argument excludes removed
        // users, matching the includeRemoved flag of getUserByParam.
        return userDAO.getUserByParam("id", handle.getSystemUerId(), false);

    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.galvedex.service.UserService#createUserInTenant(com.galvedex.model.User,
     * com.galvedex.model.Tenant)
     */
    @Override
    @Transactional
    public void createUserInTenant(User user, Tenant tenant) throws TenantRequiredException,
            UserAlreadyExistsException {

        logger.debug("###Entering in createUserInTenant(user,tenant) method.");
        // Passes a null map of custom email info, so the UserCreation event carries none; unlike
        // create, this path performs no tenant user-limit check.
        createUserInTenant(user, tenant, null);
        logger.debug("###Exiting createUserInTenant(user,tenant) method.");
    }

    @Transactional
    public void createUserInTenant(com.pelvaro.cpbm.access.User user, com.pelvaro.cpbm.access.Tenant tenant, BindingResult result)
            throws TenantRequiredException, UserAlreadyExistsException {
        logger.debug("###Entering in createUserInTenant(user,tenant) method.");
        // Validation errors go into result and the method returns normally without creating
        // anything, so callers must inspect result.hasErrors() to learn whether the user exists.
        beanValidatorService.validate(user, result);
        if (result.hasErrors()) {
            logger.debug("###beanValidatorService resulted errors.");
        } else {
            // Unwraps the access wrappers to the model objects and runs the full creation with no
            // custom email info.
            createUserInTenant(user.getObject(), tenant.getObject(), null);
        }
        logger.debug("###Exiting createUserInTenant(user,tenant) method.");
    }

    /*
     * (non-Javadoc)
     *
     * @see com.galvedex.service.UserService#verifyAuthorization(long,
     * java.lang.String)
     */
    @Transactional
    public User verifyAuthorization(long userId, String authorization, long generationTime) {

        logger.debug("###Entering in verifyAuthorization method.");
        try {
            // A missing id surfaces as ObjectRetrievalFailureException, which the catch below
            // turns into UserAuthorizationInvalidException, so every failure of this method
            // reports as an invalid authorization.
            User user = userDAO.find(Long.valueOf(userId));

            // if the user was deleted, throw an exception
            if (user.getRemoved() != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("The user id:" + user.getId() + " was deleted at:" + user.getRemoved() + " by user id:"
                            + user.getRemovedBy().getId());
                }
                throw new UserAuthorizationInvalidException("The specified user with id:" + user.getId()
                        + " is deleted");
            }

            // The overload repeats the removed check and then compares the regenerated
            // authorization and enforces the expiry; any failure throws before the email is marked
            // verified.
            verifyAuthorization(user, authorization, generationTime);

            // Marked verified only after every check passed; no explicit save follows, so the
            // change depends on the entity loaded within this transaction.
            user.setEmailVerified(true);

            logger.debug("###Exiting verifyAuthorization method.");
            return user;
        } catch (ObjectRetrievalFailureException ex) {
            throw new UserAuthorizationInvalidException(ex);
        }
    }

    /**
     * At the time the link is generated a authorization string is generated and
     * sent as part of the link.
     *
     * <p>
     * When the customer comes back, we regenerate the authorization string
     * using the same parameters and compare against what was returned to make
     * sure the user is who they say they are.
     *
     * @param user
     *            the user
     * @param authorization
     *            the authorization passed in by the user
     * @param generationTime
     *            the time at which the authorization was generated
     * @throws UserAuthorizationInvalidException
     */
    public void verifyAuthorization(User user, String authorization, long generationTime) {

        // if the user was deleted, throw an exception
        if (user.getRemoved() != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("The user id:" + user.getId() + " was deleted at:" + user.getRemoved()
                        + " by user id:" + user.getRemovedBy().getId());
            }
            throw new UserAuthorizationInvalidException("The specified user with id:" + user.getId()
                    + " is deleted");
        }

        // Generates the authorisation string again and compare with supplied
        // authorisation string.
        String generated = user.getAuthorization(generationTime);
        // The string is rebuilt from the user's current state and the given generation time; any
        // change to either since the link was issued makes the comparison fail.
        if (!generated.equals(authorization)) {

            throw new UserAuthorizationInvalidException("Invalid authorization string");
        }

        // Ensure this is not expired
        if (generationTime > 0 && System.currentTimeMillis() - generationTime > config.getAuthorizationExpiry()) {
            throw new UserAuthorizationInvalidException("Authorization expired");
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.galvedex.service.UserService#refresh(com.galvedex.model.User)
     */
    @Transactional
    public void refresh(User user) {
        logger.trace("###refreshing user " + user.getId());

        // Reference identity, not equals, so this is true only when the tenant's owner field holds
        // this very instance; it must be captured before the refresh.
        boolean userIsOwner = (user.getTenant().getOwner() == user);

        // Reloads the user's state from the database over the given instance.
        userDAO.refresh(user);

        // point the tenant's owner back to the refreshed user
        if (userIsOwner) {
            // Re-points the tenant's owner to the refreshed instance so the tenant and the caller
            // keep sharing one object.
            user.getTenant().setOwner(user);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.galvedex.service.UserService#reload(com.galvedex.model.User)
     */
    @Override
    @Transactional
    public User reload(User user) {
        logger.trace("###reloading user " + user.getId());
        // Returns a freshly found instance and leaves the argument untouched; callers must use the
        // returned user.
        return userDAO.find(user.getId());
    }

    /*
     * (non-Javadoc)
     *
     * @see com.galvedex.service.UserService#save(com.galvedex.model.User)
     */
    @Transactional
    public User save(User user) {
        logger.debug("###Entering in save method.");

        logger.debug("###Saving user " + user.getUsername());
        // Custom field values are stored before the user itself is merged.
        customFieldService.updateOrCreateCustomField(user.getCustomFieldInfo());

        // merge returns the persistent copy; that copy, not the argument, is what callers should
        // keep. No LDAP update happens on this path.
        user = userDAO.merge(user);

        logger.debug("###Exiting save method.");
        return user;
    }

    @Transactional
    public com.pelvaro.cpbm.access.User save(com.pelvaro.cpbm.access.User user, BindingResult result) {
        logger.debug("###Entering in save(user, result) method.");
        beanValidatorService.validate(user, result);
        if (result.hasErrors()) {
            logger.debug("###beanValidatorService resulted errors.");
        } else {
            // The wrapper is returned whether or not validation passed and the user was saved.
            save(user.getObject());
        }
        logger.debug("###Exiting save(user, result) method.");

        return user;
    }

    /**
     * Deletes the user and records an account event with the given message.
     *
     * @param user
     * @param deletedBy
     * @param message
     * @throws NoSuchUserException
     */
    @Transactional
    public void deleteUser(User user, User deletedBy, String message) throws NoSuchUserException {

        Tenant tenant = user.getTenant();
        // Only users of an ACTIVE tenant may be deleted this way; any other state throws
        // TenantRequiredException before anything changes.
        if (tenant.getState().equals(Tenant.State.ACTIVE)) {
            // Captured before the two-argument deleteUser renames the user, so the event shows the
            // original name. User 42 named "alice" in tenant "Acme" gives arguments "alice,Acme"
            // while the stored name becomes "_42_alice".
            String userNameWithoutId = user.getUsername();
            deleteUser(user, deletedBy);
            String messageArgs = userNameWithoutId + "," + tenant.getName();
            eventService.createEvent(new Date(), tenant, message, messageArgs, Event.Source.PORTAL, Event.Scope.ACCOUNT,
                    Event.Category.ACCOUNT, Event.Severity.INFORMATION, true);
        } else {
            throw new TenantRequiredException("The given tenant id: " + tenant.getId() + " is Inactive");
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see com.galvedex.service.UserService#deleteUser(com.galvedex.model.User,
     * com.galvedex.model.User)
     */
    @Override
    @Deprecated
    @Transactional
    public void deleteUser(User user, User deletedBy) throws NoSuchUserException {

        logger.debug("### Entering in deleteUser method... USERDELETION username" + user.getUsername());

        // Null filters fetch every subscription of the user; only ACTIVE or NEW ones are
        // terminated, the rest are left as they are.
        List<Subscription> subscriptions = subscriptionService.getSubscriptions(user, null, null);
        if (subscriptions != null && subscriptions.size() > 0) {
            for (Subscription subscription : subscriptions) {
                if (subscription.getState().equals(Subscription.State.ACTIVE)
                        || subscription.getState() == Subscription.State.NEW) {
                    subscriptionService.terminateSubscription(subscription, false);
                }
            }
        }

        // The LDAP entry is deleted outright while the database record is only soft deleted
        // further down.
        userLdapDAO.delete(user);
        // Published while the username is still the original one, before the rename below.
        context.publishEvent(new PortalEvent(user, actorService.getActor(), new UserDeletion(user.getUsername())));
        String message = "user.deleted";
        // The tenant object itself is concatenated, so its string form becomes the first message
        // argument.
        String messageArguments = user.getTenant() + "," + user.getUsername();
        Event alert = new Event(new Date(), message, messageArguments, user.getTenant(), Event.Source.PORTAL,
                Event.Scope.ACCOUNT, Event.Category.ACCOUNT, Event.Severity.INFORMATION, true);
        eventService.createEvent(alert, false);

        // delete user from services
        List<BaseConnector> myConnectors = getConnectorsOfEnabledServices(user);

        for (BaseConnector bsConnector : myConnectors) {
            Connector connector = (Connector) bsConnector;
            // delete from services
            if ((user.getTenant().getState() != Tenant.State.TERMINATED) && (connector != null)
                    && (connector.getUserLifeCycleHandler() != null)) {
                connector.getUserLifeCycleHandler().terminate(user);
            }

        }
        // delete userhandle.
        List<ServiceInstance> serviceInstances = connectorManagementService.getAllServiceInstances(null, null);
        for (ServiceInstance serviceInstance : serviceInstances) {

            // This lookup reloads the user by uuid including removed users, so it works even once
            // the user is marked removed.
            UserHandle userHandle = getUserHandleByServiceInstanceUuid(user.getUuid(), serviceInstance.getUuid());

            if (userHandle != null) {
                userHandle.setRemoved(new Date(System.currentTimeMillis()));
                userHandle.setRemovedBy(deletedBy);
            } else {
                logger.debug("### There is no cloud account for " + user.getUsername());
            }

        }
        // Privileges are revoked before the user record is marked removed and renamed.
        privilegeService.revokeUserPrivileges(user);
        // set removedby and removed date.
        user.setRemoved(new Date(System.currentTimeMillis()));

        user.setRemovedBy(deletedBy);

        // rename the user so the username can be reused.
        StringBuilder userName = new StringBuilder("_");
        userName.append(user.getId()).append("_").append(user.getUsername());
        user.setUserName(userName.toString());

        // Persists removed, removedBy and the new name; the row is kept rather than deleted.
        userDAO.merge(user);

        logger.debug("###Exiting deleteUser method.");
    }

    /*
     * (non-Javadoc)
     *
     * @see com.galvedex.service.UserService#resendVerificationEmail(com.galvedex.model
     * .User)
     */
    @Transactional
    public void resendVerificationEmail(User user) {
        logger.debug("###Entering in resendVerificationEmail method.");
        logger.debug("###Resending verification email to user " + user.getUsername());
        // A verified user gets neither the event nor the alert; otherwise a VerifyEmailRequest is
        // published and a USER-scoped alert recorded.
        if (!user.isEmailVerified()) {
            context.publishEvent(new PortalEvent(user, actorService.getActor(), new VerifyEmailRequest(user
                    .getUsername())));
            String message = "verify.email.request.sent";
            String messageArguments = user.getUsername();
            Event alert = new Event(new Date(), message, messageArguments, user, Event.Source.PORTAL, Event.Scope.USER,
                    Event.Category.ACCOUNT, Event.Severity.INFORMATION, true);
            eventService.createEvent(alert, false);
        }
        logger.debug("###Exiting resendVerificationEmail method.");
    }

    /**
     * Activate user.
     *
     * @param user
     *            the user
     */
    @Transactional
    public void activate(User user) {
        // Clears the failed-login counter so a previously locked-out user can sign in again.
        user.setFailedLoginAttempts(0);
        user.setEnabled(true);
        // Uses equals, so the tenant owner is skipped when equal to this user; other users get
        // accounts and controls on the tenant's enabled services.
        if (!user.getTenant().getOwner().equals(user)) {
            enableServicesForUser(user.getTenant(), user);
        }
        // Published on every call, regardless of whether any service was enabled.
        context.publishEvent(new PortalEvent(user, actorService.getActor(), new EmailVerified(user.getId())));
    }

    /*
     * (non-Javadoc)
     *
     * @see com.galvedex.service.UserService#disable(com.galvedex.model.User)
     */
    @Transactional
    public void disable(User user) {

        // Locking happens in every tenant state; disabling the account and its service accounts
        // happens only for an ACTIVE tenant.
        user.setLocked(true);

        if (user.getTenant().getState().equals(Tenant.State.ACTIVE)) {
            user.setEnabled(false);
            List<BaseConnector> mySignedUpServices = getConnectorsOfEnabledServices(user);

            for (BaseConnector bConnector : mySignedUpServices) {
                Connector connector = (Connector) bConnector;
                if (connector == null) {
                    continue;
                }
                // The connector's own instance uuid is used to confirm the user holds an account
                // there before asking the handler to disable it.
                String instanceUUID = connector.getServiceInstanceConfiguration().getInstanceUUID();
                UserHandle uHandle = getUserHandleByServiceInstanceUuid(user.getUuid(), instanceUUID);

                if (uHandle != null) {
                    logger.debug("###Locking cloud account for: " + user.getUsername());
                    if (connector.getUserLifeCycleHandler() != null) {
                        connector.getUserLifeCycleHandler().disable(user);
                    }
                }

            }

        }

        // save
        update(user);
    }

    @Override
    @Transactional
    public void setupUserForCloudOps(User user, Connector connector) {
        // check if user exists
        UserHandle uHandle = getUserHandleByServiceInstanceUuid(user.getUuid(), connector
                .getServiceInstanceConfiguration().getInstanceUUID());

        // if user does not exist, create in service
        if (uHandle == null) {
            logger.debug("###Creating cloud account for: " + user.getUsername());
            if (connector.getUserLifeCycleHandler() != null) {
                connector.getUserLifeCycleHandler().register(user);
            }
        }

        // save
        userDAO.merge(user);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.galvedex.service.UserService#convertUserToRegular(com.galvedex.model.User)
     */
    @Transactional
    public void convertUserToRegular(User user) {
        // save merges the user and its custom fields but does not touch LDAP.
        user.setTrial(false);

        save(user);
    }

    /**
     * Requires a non-null profile; an operations profile is accepted only when the user's tenant
     * equals the system tenant, otherwise IllegalArgumentException is thrown.
     */
    private void verifyProfile(User user) {
        if (user.getProfile().isOperationsProfile()
                && !user.getTenant().equals(tenantService.getSystemTenant())) {
            throw new IllegalArgumentException("Invalid tenant for operations profile");
        }
    }

    /**
     * Updates the details of a user.
     *
     * @param user
     */
    @Transactional
    public void updateInternalUser(User user) {

        logger.debug("###Entering in updateInternalUser method.");

        // save
        user = userDAO.merge(user);

        logger.debug("###Exiting updateInternalUser method.");
    }

    /*
     * (non-Javadoc)
     *
     * @see com.galvedex.service.UserService#update(com.galvedex.model.User)
     */
    @Override
    @Transactional
    public void update(User user) {
        // Same as update(user, true), so an unverified email triggers a verification request.
        update(user, true);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.galvedex.service.UserService#update(com.galvedex.model.User, boolean)
     */
    @Transactional
    public void update(User user, boolean sendEmailVerification) {

        logger.debug("###Entering in update method.");

        // keep the LDAP password before the merge
        String ldapPassword = user.getLdapPassword();

        // we do a clear() here so the next merge() issues an update
        userDAO.clear();
        // verify profile
        verifyProfile(user);

        // save
        user = userDAO.merge(user);

        // LDAP receives the merged copy together with the password captured earlier.
        userLdapDAO.update(user, ldapPassword);

        // send verification if the email is not verified
        if (sendEmailVerification && !user.isEmailVerified()) {
            context.publishEvent(new PortalEvent(user, actorService.getActor(), new VerifyEmailRequest(user
                    .getUsername())));
            String message = "verify.email.request.sent";
            String messageArguments = user.getUsername();
            Event alert = new Event(new Date(), message, messageArguments, user, Event.Source.PORTAL, Event.Scope.USER,
                    Event.Category.ACCOUNT, Event.Severity.INFORMATION, true);
            eventService.createEvent(alert, false);
        }
        logger.debug("###Exiting update method.");
    }


    /**
     * Create a User in a given Tenant and custom events to be used in the
     * custom registration emails respectively.
     *
     * @param user
     * @param tenant
     * @throws TenantRequiredException
     *             thrown if tenant is null
     * @throws UserAlreadyExistsException
     *             thrown if user already exists
     */
    @Transactional
    public void create(User user, Tenant tenant, Map<String, String> customEMailInfo) throws TenantRequiredException,
            UserAlreadyExistsException {
        logger.debug("###Entering in createUserInTenant(user,tenant, customEMailInfo) method... username "
                + user.getUsername());

        // A null or removed tenant throws TenantRequiredException before any user field is
        // touched.
        if (tenant == null) {
            throw new TenantRequiredException("A tenant is required to create a user");
        }

        if (tenant.getRemoved() != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("The given tenant id: " + tenant.getId() + " is removed");
            }
            throw new TenantRequiredException("The given tenant id: " + tenant.getId() + " is removed");
        }
        // If max user limit is reached,throw exception.
        TenantMaxUserLimitExhaustedException ex = null;
        // When the tenant may not add another user, TenantMaxUserLimitExhaustedException is thrown
        // with a message resolved in the configured default locale.
        if(!tenantService.isAllowedToAddUser(tenant)) {
            messagesource.getMessage("max.users.reached.popup.message", null, null, LocaleUtils.toLocale(config
                            .getDefaultLocale()));
            ex = new TenantMaxUserLimitExhaustedException(messagesource.getMessage("error.api.tenant.inactive", null,
                    LocaleUtils.toLocale(config.getDefaultLocale())));
            throw ex;
        }
        // check duplicate user in same tenant is allowed.
        if (config.getBooleanValue(Configuration.Names.com_pelvaro_cpbm_username_duplicate_allowed)) {
            user.setUserName(user.getUsername() + "@" + tenant.getUsernameSuffix());
        }

        String userName = user.getUsername();
        // A null username skips the uniqueness check; removed users are not searched, and deleted
        // users are renamed anyway, so their former names are free.
        if (userName != null) {
            if (userDAO.getUserByParam("username", userName, false) != null) {
                throw new UserAlreadyExistsException("The given user:" + userName + " already exists in the system");
            }
        }

        // set the created by user
        if (user.getCreatedBy() == null) {
            user.setCreatedBy(getSystemUser(UserService.Handle.PORTAL));
            user.setUpdatedBy(getSystemUser(UserService.Handle.PORTAL));
        } else {
            user.setUpdatedBy(user.getCreatedBy());
        }

        // assign tenant
        user.setTenant(tenant);

        // assign the default profile if none is given
        if (user.getProfile() == null) {
            // Default profile applied before verifyProfile, which needs a profile to inspect.
            user.setProfile(privilegeService.getUserProfile());
        }
        // set default timezone if timezone is null or empty
        if (user.getTimeZone() == null || user.getTimeZone().isEmpty()) {
            // An empty timezone counts as missing and receives the configured default.
            user.setTimeZone(config.getValue(Configuration.Names.com_pelvaro_cpbm_portal_settings_default_timezone));
        }

        // operations profile is only allowed in the system tenant
        verifyProfile(user);

        logger.debug("###Creating User " + user.getUsername() + " In Tenant " + tenant.getName());

        // create api and secret keys
        String keys[] = createApiKeyAndSecretKey();
        user.setApiKey(keys[0]);
        user.setSecretKey(keys[1]);

        // persist user
        userDAO.save(user);
        customFieldService.detectAndSaveChangesInCustomField(user.getCustomFieldMap(), user);

        // persist user in Ldap
        userLdapDAO.create(user);

        // grant the privilege associated with the profile
        if (user.getProfile().isOperationsProfile()) {
            privilegeService.newServiceProviderUser(user);
        }
        privilegeService.newUser(user);

        // Initialize the user's billing account statement
        try {
            if (!user.getTenant().equals(tenantService.getSystemTenant()))
                billingAdminService.initialize(user);
        } catch (StatementAlreadyProvisionedException e) {
            logger.debug("###AccountStatement has already been initialized.", e);
        }

        // The creation event and the ACCOUNT-scoped alert are emitted only for an ACTIVE tenant;
        // users of other tenants are created silently.
        if (tenant.getState() == Tenant.State.ACTIVE) {
            logger.debug("### before sending USERCREATION from USI");
            context.publishEvent(new PortalEvent(user, actorService.getActor(), new UserCreation(user.getUsername(),
                    customEMailInfo)));

            String message = "user.created";
            String messageArguments = tenant.getAccountId() + "," + user.getUsername();
            Event alert = new Event(new Date(), message, messageArguments, tenant, Event.Source.PORTAL,
                    Event.Scope.ACCOUNT, Event.Category.ACCOUNT, Event.Severity.INFORMATION, true);
            eventService.createEvent(alert, false);
        }

        // create user in services
        Connector connector = null;
        // register the user with the OSS services
        if (!tenant.getOwner().equals(getSystemUser(UserService.Handle.ROOT))) {
            List<ServiceInstance> ossServiceInstances = connectorManagementService.getOSSTypeServiceInstances();

            for (ServiceInstance serviceInstance : ossServiceInstances) {
                logger.debug("Checking for Service instance " + serviceInstance.getService().getServiceName());
                // The service category is converted with valueOf, so it must exactly match a
                // ConnectorType constant name or IllegalArgumentException is thrown.
                BaseConnector baseConnector = connectorManagementService
                        .getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType
                        .valueOf(serviceInstance.getService().getCategory()));
                // instanceof also rejects a null connector, and only connectors with a user
                // lifecycle handler register the user.
                if (baseConnector instanceof Connector) {
                    connector = (Connector) baseConnector;
                    if ((connector != null) && (connector.getUserLifeCycleHandler() != null)) {
                        logger.debug("Creating " + serviceInstance.getService().getServiceName() + "account for user:"
                                + user.getAccontHolderName());
                        connector.getUserLifeCycleHandler().register(user);
                    }

                }
            }
        }

        logger.debug("### Exiting createUserInTenant(user,tenant,customEMailInfo) method.");
    }

    @Transactional
    public void createUserInTenant(com.pelvaro.cpbm.access.User user, com.pelvaro.cpbm.access.Tenant tenant,
            Map<String, String> customEMailInfo, BindingResult result) throws TenantRequiredException,
            UserAlreadyExistsException {
        logger.debug("###Entering in createUserInTenant(user,tenant, customEMailInfo, result) method... username "
                + user.getUsername());
        // Errors leave the user uncreated and are reported only through result.
        beanValidatorService.validate(user, result);
        if (result.hasErrors()) {
            logger.debug("###beanValidatorService resulted errors.");
        } else {
            // Delegates to the three-argument variant, so no tenant user-limit check applies here.
            createUserInTenant(user.getObject(), tenant.getObject(), customEMailInfo);
        }
        logger.debug("###Exiting in createUserInTenant(user,tenant, customEMailInfo, result) method... username "
                + user.getUsername());
    }

    /**
     * Create a User in a given Tenant and custom events to be used in the
     * custom registration emails respectively.
     *
     * @param user
     * @param tenant
     * @throws TenantRequiredException
     *             thrown if tenant is null
     * @throws UserAlreadyExistsException
     *             thrown if user already exists
     */
    @Transactional
    public void createUserInTenant(User user, Tenant tenant, Map<String, String> customEMailInfo)
            throws TenantRequiredException, UserAlreadyExistsException {
        // Mirrors create except that it does not check the tenant's user limit and stores custom
        // fields from the user's custom field info after the save.
        logger.debug("###Entering in createUserInTenant(user,tenant, customEMailInfo) method... username "
                + user.getUsername());

        if (tenant == null) {
            throw new TenantRequiredException("A tenant is required to create a user");
        }

        if (tenant.getRemoved() != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("The given tenant id: " + tenant.getId() + " is removed");
            }
            throw new TenantRequiredException("The given tenant id: " + tenant.getId() + " is removed");
        }

        // check duplicate user in same tenant is allowed.
        if (config.getBooleanValue(Configuration.Names.com_pelvaro_cpbm_username_duplicate_allowed)) {
            // Same suffixing as in create: the name becomes username@suffix before the uniqueness
            // check.
            user.setUserName(user.getUsername() + "@" + tenant.getUsernameSuffix());
        }



        String userName = user.getUsername();
        if (userName != null) {
            // Only non-removed users are searched, so a clash with a deleted user's renamed entry
            // cannot happen.
            if (userDAO.getUserByParam("username", userName, false) != null) {
                throw new UserAlreadyExistsException("The given user:" + userName + " already exists in the system");
            }
        }

        // set the created by user
        if (user.getCreatedBy() == null) {
            user.setCreatedBy(getSystemUser(UserService.Handle.PORTAL));
            user.setUpdatedBy(getSystemUser(UserService.Handle.PORTAL));
        } else {
            user.setUpdatedBy(user.getCreatedBy());
        }

        // assign tenant
        user.setTenant(tenant);

        // assign the default profile if none is given
        if (user.getProfile() == null) {
            user.setProfile(privilegeService.getUserProfile());
        }
        // set default timezone if timezone is null or empty
        if (user.getTimeZone() == null || user.getTimeZone().isEmpty()) {
            user.setTimeZone(config.getValue(Configuration.Names.com_pelvaro_cpbm_portal_settings_default_timezone));
        }

        // operations profile is only allowed in the system tenant
        verifyProfile(user);

        logger.debug("###Creating User " + user.getUsername() + " In Tenant " + tenant.getName());

        // create api and secret keys
        String keys[] = createApiKeyAndSecretKey();
        user.setApiKey(keys[0]);
        user.setSecretKey(keys[1]);

        // persist user
        userDAO.save(user);
        // Custom fields are stored from the user's custom field info instead of the change
        // detection used by create.
        customFieldService.updateOrCreateCustomField(user.getCustomFieldInfo());

        // persist user in Ldap
        userLdapDAO.create(user);

        // grant the privilege associated with the profile
        if (user.getProfile().isOperationsProfile()) {
            privilegeService.newServiceProviderUser(user);
        }
        privilegeService.newUser(user);

        // Initialize the user's billing account statement
        try {
            if (!user.getTenant().equals(tenantService.getSystemTenant()))
                billingAdminService.initialize(user);
        } catch (StatementAlreadyProvisionedException e) {
            logger.debug("###AccountStatement has already been initialized.", e);
        }

        // As in create, events only for an ACTIVE tenant.
        if (tenant.getState() == Tenant.State.ACTIVE) {
            logger.debug("### before sending USERCREATION from USI");
            context.publishEvent(new PortalEvent(user, actorService.getActor(), new UserCreation(user.getUsername(),
                    customEMailInfo)));

            String message = "user.created";
            String messageArguments = tenant.getAccountId() + "," + user.getUsername();
            Event alert = new Event(new Date(), message, messageArguments, tenant, Event.Source.PORTAL,
                    Event.Scope.ACCOUNT, Event.Category.ACCOUNT, Event.Severity.INFORMATION, true);
            eventService.createEvent(alert, false);
        }

        // create user in services
        Connector connector = null;
        // register the user with the OSS services
        if (!tenant.getOwner().equals(getSystemUser(UserService.Handle.ROOT))) {
            List<ServiceInstance> ossServiceInstances = connectorManagementService.getOSSTypeServiceInstances();

            for (ServiceInstance serviceInstance : ossServiceInstances) {
                logger.debug("Checking for Service instance " + serviceInstance.getService().getServiceName());
                BaseConnector baseConnector = connectorManagementService
                        .getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType
                        .valueOf(serviceInstance.getService().getCategory()));

                if (baseConnector instanceof Connector) {
                    connector = (Connector) baseConnector;
                    if ((connector != null) && (connector.getUserLifeCycleHandler() != null)) {
                        logger.debug("Creating " + serviceInstance.getService().getServiceName() + "account for user:"
                                + user.getAccontHolderName());
                        connector.getUserLifeCycleHandler().register(user);
                    }

                }
            }
        }

        logger.debug("### Exiting createUserInTenant(user,tenant,customEMailInfo) method.");
    }

    public boolean updateUserPassword(String username, String clearTextPassword) {

        // Returns false without changes when no non-removed user has this name.
        User user = userDAO.getUserByParam("username", username, false);
        if (user == null) {
            return false;
        }

        // set the new passwords
        try {
            // The setter may reject the password with IllegalArgumentException; that and
            // DataAccessException are logged and reported as false.
            user.setClearPassword(clearTextPassword);
        } catch (IllegalArgumentException e) {
            logger.error("Could not update the user password", e);
            return false;
        } catch (DataAccessException e) {
            logger.error("Could not update the user password", e);
            return false;
        }

        // persist user
        userDAO.merge(user);

        return true;
    }

    /**
     * Gets the email template as string by locale.
     *
     * @param template
     *            the template
     * @param model
     *            the model
     * @param locale
     *            the locale
     * @return the email template as string by locale
     */
    public String getEmailTemplateAsStringByLocale(EmailService.EmailTemplate template, Map<String, Object> model,
            String locale) {
        // The template is passed by its enum constant name.
        return emailTemplateService.getEmailTemplateAsStringByLocale(template.name(), model, locale);
    }

    @Transactional
    public HashMap<String, String> locateUserInAd(String username, boolean useConfigSearchHandle)
            throws NoSuchUserException {
        HashMap<String, String> userDetails = null;
        logger.debug("###Entering in locateUserInAd(username)method... username " + username);
        // A null username skips the directory and ends with the generic "No such user".
        if (username != null) {
            userDetails = (HashMap<String, String>) directoryService.getUserDetails(username, useConfigSearchHandle);

            // Absence of an "error" key means success and the details are returned; the two known
            // error codes get specific messages, any other code falls through to the generic
            // exception.
            if (userDetails.get("error") == null) { // this is success in case of
                                                    // no error.
                return userDetails;

            } else if (userDetails.get("error").equals("invalid.connection")) {
                throw new NoSuchUserException("Wrong Active Directory Settings.");
            } else if (userDetails.get("error").equals("user.not.found")) {
                throw new NoSuchUserException("No such user exists in active directory.");
            }
        }
        throw new NoSuchUserException("No such user");
    }

    /*
     * (non-Javadoc)
     *
     * @see com.galvedex.service.UserService#list(int, int)
     */
    @Override
    @Deprecated
    public List<User> list(int page, int perPage, String q, String orderBy, boolean isAscending, String state,
            String tenantId, String charRange) {
        // Builds an HQL query for non-removed users from optional filters and hands paging and
        // ordering to SearchParams.
        Map<String, Object> parameters = new HashMap<>();
        String query = "";

        SearchParams params = new SearchParams();

        // default value
        String sortColumn = "username";

        // Defaults to descending by username unless isAscending or a valid orderBy says otherwise.
        SearchParams.Order order = SearchParams.Order.DESC;

        query = query + "FROM User u WHERE u.removed is null";
        // Null, empty or "All" applies no first-letter filter; "Other" keeps first names whose
        // initial falls outside A to Z.
        if (charRange != null && (charRange != "") && !charRange.equals("All")) {
            if (charRange.equals("Other")) {
                query = query + " AND NOT (SUBSTR(u.firstName,1,1) >=:sChar AND SUBSTR(u.firstName,1,1) <=:eChar)";
                parameters.put("sChar", "A");
                parameters.put("eChar", "Z");
            } else {
                // charRange must be two bounds joined by "-": "A-F" binds sChar "A" and eChar "F",
                // matching first names starting with A through F.
                String chars[] = charRange.split("-");
                query = query + " AND SUBSTR(u.firstName,1,1) >=:sChar AND SUBSTR(u.firstName,1,1) <=:eChar";
                parameters.put("sChar", chars[0]);
                parameters.put("eChar", chars[1]);
            }
        }

        if ((q != null) && (q != "")) {
            // q is a username prefix; "jo" becomes the pattern "jo%".
            parameters.put("usernamePrefix", q + "%");
            query = query + " AND u.username LIKE :usernamePrefix";
        }

        // only plain property names may be appended to the query
        if ((orderBy != null) && (orderBy != "") && orderBy.matches("[\\w.,]+")) {
            sortColumn = orderBy;
        }

        if (isAscending) {
            order = SearchParams.Order.ASC;
        }

        if ((state != null) && (state != "")) {
            parameters.put("state", state);
            query = query + " AND u.state = :state";
        }

        if (tenantId != null) {
            // tenantId must be numeric text; Long.parseLong throws NumberFormatException
            // otherwise.
            parameters.put("tenantId", Long.parseLong(tenantId));
            query = query + " AND u.tenant.id= :tenantId";
        }
        // Paging applies only when both values are at least 1; page 3 with perPage 20 gives offset
        // 40. Otherwise every matching row is returned.
        if (page >= 1 && perPage >= 1) {
            int offset = (page - 1) * perPage;
            params.setStart(offset);
            params.setMaxResults(perPage);
        }
        params.setOrderBy(sortColumn, order);
        return userDAO.findByQuery(query, parameters, params);
    }

    public List<User> listUsers(int page, int perPage, String q, String orderBy, boolean isAscending, String tenantId) {
        Map<String, Object> parameters = new HashMap<>();
        String query = "";

        SearchParams params = new SearchParams();
        query = query + "FROM User u WHERE u.removed is null";

        // Only the username-prefix and tenant filters apply here; there are no state or
        // first-letter filters.
        query = buildCriteria(q, tenantId, parameters, query);

        if (page >= 1 && perPage >= 1) {
            int offset = (page - 1) * perPage;
            params.setStart(offset);
            params.setMaxResults(perPage);
        }
        // only plain property names may be appended to the query
        if (StringUtils.isNotBlank(orderBy) && orderBy.matches("[\\w.,]+")) {
            query = query + " ORDER BY " + orderBy;
            if (isAscending) {
                query = query + " ASC";
            } else {
                query = query + " DESC";
            }
        }

        return userDAO.findByQuery(query, parameters, params);

    }

    /**
     * Appends to the given query and fills the caller's parameter map; the returned string must
     * replace the caller's query for the bindings to match.
     */
    private String buildCriteria(String q, String tenantId, Map<String, Object> parameters, String query) {
        if ((q != null) && (q != "")) {
            parameters.put("usernamePrefix", q + "%");
            query = query + " AND u.username LIKE :usernamePrefix";
        }

        if (tenantId != null) {
            parameters.put("tenantId", Long.parseLong(tenantId));
            query = query + " AND u.tenant.id= :tenantId";
        }

        return query;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.galvedex.service.UserService#count()
     */
    @Override
    public int count(String q, Boolean isEnabled, String tenantId, String charRange) {
        Map<String, Object> parameters = new HashMap<>();
        String query = "";

        // Applies the same first-letter and username-prefix filters as list, plus an optional
        // enabled filter.
        query = query + "select count(*) FROM User u WHERE u.removed is null";

        if (charRange != null && (charRange != "") && !charRange.equals("All")) {
            if (charRange.equals("Other")) {
                query = query + " AND NOT (SUBSTR(u.firstName,1,1) >=:sChar AND SUBSTR(u.firstName,1,1) <=:eChar)";
                parameters.put("sChar", "A");
                parameters.put("eChar", "Z");
            } else {
                String chars[] = charRange.split("-");
                query = query + " AND SUBSTR(u.firstName,1,1) >=:sChar AND SUBSTR(u.firstName,1,1) <=:eChar";
                parameters.put("sChar", chars[0]);
                parameters.put("eChar", chars[1]);
            }
        }

        if ((q != null) && (q != "")) {
            parameters.put("usernamePrefix", q + "%");
            query = query + " AND u.username LIKE :usernamePrefix";
        }

        if (isEnabled != null) {
            parameters.put("enabled", isEnabled);
            query = query + " AND u.enabled = :enabled";
        }
        String profile = "";
        if (tenantId != null) {
            // The profile name of the tenant's owner decides which system usernames are excluded
            // below.
            profile = tenantService.getTenantByParam("id", tenantId.toString(), false).getOwner().getProfile().getName();
        }

        // Without a tenant, the system users "root" and "portal" are excluded across all tenants.
        if (tenantId == null) {
            query = query + " AND u.username not in ('root', 'portal')";
        } else {
            // In a tenant whose owner has the "root" profile only "portal" is excluded, so "root"
            // is counted there; other tenants exclude both names.
            if ("root".equalsIgnoreCase(profile)) {
                query = query + " AND u.username not in ('portal') and u.tenant.id=:tenantId";
                parameters.put("tenantId", Long.parseLong(tenantId));
            } else {

                query = query + " AND u.tenant.id=:tenantId and  u.username not in ('root','portal')";
                parameters.put("tenantId", Long.parseLong(tenantId));
            }
        }

        // The DAO count is narrowed to int.
        return (int) userDAO.findCountByQuery(query, parameters);
    }

    /**
     * Counts the total number of linked user with service.
     *
     * @return the count of linked users
     */
    public int count(Boolean isEnabled, String serviceInstanceUUID) {
        Map<String, Object> parameters = new HashMap<>();
        Tenant systemTenant = tenantService.getSystemTenant();
        String query = "";
        // Counts non-removed user handles of users outside the system tenant; each fragment ends
        // with a space because the next one is appended without a leading space.
        query = query + "select count(*) FROM UserHandle WHERE removed is null AND user.tenant !=:systemTenant ";
        parameters.put("systemTenant", systemTenant);
        if (isEnabled != null) {
            parameters.put("enabled", isEnabled);
            query = query + " AND enabled = :enabled ";
        }
        if (StringUtils.isNotBlank(serviceInstanceUUID)) {
            parameters.put("serviceInstanceUUID", serviceInstanceUUID);
            // This fragment starts with "AND" directly, relying on the trailing space left by the
            // previous fragment.
            query = query + "AND serviceInstanceUuid =:serviceInstanceUUID ";
        }
        return (int) userHandleDAO.findCountByQuery(query, parameters);
    }

    /**
     * Returns the user with the given uuid.
     *
     * @return the user
     */

    public User get(String uuid) throws NoSuchUserException {
        User user = null;
        try {
            // A missing user becomes NoSuchUserException; a rejected uuid or a retrieval failure
            // is wrapped in the same exception type.
            user = userDAO.getUserByParam("uuid", uuid, false);
            if (user == null) {
                throw new NoSuchUserException("No such user");
            }
            return user;
        } catch (IllegalArgumentException ex) {
            throw new NoSuchUserException("Invalid user parameter", ex);
        } catch (ObjectRetrievalFailureException ex) {
            throw new NoSuchUserException(ex);
        }
    }

    /**
     * Finds the user for a specified parameter and value.
     *
     * @param param
     *            the parameter to search on; valid parameters are present as
     *            constants
     * @param value
     *            the value to search for
     * @return the user found (if any)
     * @throw NoSuchUserException
     */
    @Override
    @Transactional
    public User getUserByParam(String param, Object value, boolean includeRemoved) throws NoSuchUserException {
        // Never returns null: a null value, any DAO exception or an empty result all throw
        // NoSuchUserException; a DAO exception keeps only its message.
        if (value != null) {
            User user = null;
            try {
                user = userDAO.getUserByParam(param, value, includeRemoved);
            } catch (Exception e) {
                throw new NoSuchUserException(e.getMessage());
            }

            if (user != null) {
                return user;
            }
        }

        throw new NoSuchUserException("No such user");
    }

    /**
     * Creates an api key and a secret key.
     *
     * @return the api key followed by the secret key
     */
    @Transactional
    public String[] createApiKeyAndSecretKey() {
        // Both keys are generated independently, each checked for collisions only against its own
        // column.
        String keys[] = new String[2];

        keys[0] = createUserApiKey();
        keys[1] = createUserSecretKey();
        return keys;
    }

    /**
     * Creates an api key not used by any other user.
     */
    private String createUserApiKey() {
        String encodedKey = null;
        try {

            // Up to 11 attempts: retryLimit drops after each one and the loop repeats while a
            // collision remains and retryLimit is still at least 0, so it stops after the attempt
            // that leaves it at -1.
            int retryLimit = 10; // the number of attempts to create the API key
            User user = null;
            do {
                user = null; // ensuring that user is reset
                // An HmacSHA1 key from the default provider; its bytes are encoded as URL-safe
                // Base64 without padding.
                KeyGenerator generator = KeyGenerator.getInstance("HmacSHA1");
                SecretKey key = generator.generateKey(); // generating the key
                encodedKey = Base64.encodeBase64URLSafeString(key.getEncoded()); // key
                                                                                 // created
                user = getUserByApiOrSecretKey(encodedKey, true);
                retryLimit--;
            } while (user != null && retryLimit >= 0);

            if (user != null) {
                // all attempts collided with an existing key
                return null;
            }
        } catch (NoSuchAlgorithmException e) {
            // If the algorithm is unavailable before any key was encoded, the method returns null.
            e.printStackTrace();
        }
        return encodedKey;
    }

    /**
     * Creates a secret key not used by any other user.
     */
    private String createUserSecretKey() {
        String encodedKey = null;
        try {

            // Same retry scheme as createUserApiKey, checking the secretKey column instead.
            int retryLimit = 10; // the number of attempts to create the secret key
            User user = null;
            do {
                user = null; // ensuring that user is reset
                KeyGenerator generator = KeyGenerator.getInstance("HmacSHA1");
                SecretKey key = generator.generateKey(); // generating the key
                encodedKey = Base64.encodeBase64URLSafeString(key.getEncoded()); // key
                                                                                 // created
                user = getUserByApiOrSecretKey(encodedKey, false);
                retryLimit--;
            } while (user != null && retryLimit >= 0);

            if (user != null) {
                // all attempts collided with an existing key
                return null;
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return encodedKey;
    }

    @Transactional
    public User getUserByApiOrSecretKey(String key, boolean byApiKey) {
        User user = null;
        // A null key returns null without querying; removed users are not searched.
        if (key != null) {
            if (byApiKey) {
                user = userDAO.getUserByParam("apiKey", key, false);
            } else {
                user = userDAO.getUserByParam("secretKey", key, false);
            }
        }
        if (user != null) {
            return user;
        }
        return null;
    }

    /**
     * Update user profile
     *
     * @param uuid
     *            the user uuid
     * @param firstName
     *            the user firstname
     * @param lastName
     *            the user lastname
     * @param timeZone
     *            the user timezone
     * @param locale
     *            the locale
     * @param phoneNumber
     *            the phone number
     * @return the user
     */

    @Transactional
    public User updateUser(String uuid, String firstName, String lastName, String timeZone, String locale,
            String phoneNumber) {

        // Throws NoSuchUserException for an unknown uuid before any field changes.
        User user = get(uuid);

        user.setFirstName(firstName);
        user.setLastName(lastName);
        user.setTimeZone(timeZone);

        // LocaleUtils.toLocale expects forms like "en" or "en_US"; a malformed string throws
        // IllegalArgumentException and null yields null.
        user.setLocale(LocaleUtils.toLocale(locale));
        user.setPhone(phoneNumber);
        // Goes through update, so LDAP is refreshed and an unverified email triggers a
        // verification request.
        update(user);
        return user;
    }

    @Override
    public boolean hasAuthority(User user, String authority) {
        for (GrantedAuthority auth : user.getAuthorities()) {
            // Exact, case-sensitive comparison against each granted authority string.
            if (auth.getAuthority().equals(authority)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasAnyAuthority(User user, String... authorities) {
        // Stops at the first authority the user holds; an empty argument list returns false.
        for (String authority : authorities) {
            if (hasAuthority(user, authority))
                return true;
        }

        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.galvedex.service.UserService#getUsersInTenant(com.galvedex.model.Tenant)
     */
    @Override
    @Transactional
    public List<User> getUsersInTenantByProfile(Tenant tenant, Integer page, Integer perPage, Profile profile) {
        logger.trace("###Entering in getUsersInTenantByProfile method.");
        SearchParams params = new SearchParams();
        // With both values positive, page 2 and perPage 10 give start 10 and at most 10 rows; with
        // both null, as enableServiceAllUsers passes, no paging is set.
        if (page != null && page > 0)
            params.setMaxResults(perPage);
        if (perPage != null && perPage > 0)
            params.setStart((page - 1) * perPage);

        Map<String, Object> conditions = new HashMap<>();
        conditions.put("tenant", tenant);
        // A null profile leaves the profile condition out, returning users of every profile in the
        // tenant.
        if (profile != null) {
            conditions.put("profile", profile);
        }
        logger.trace("###Exiting getUsersInTenantByProfile method.");
        return userDAO.findByCriteriaExcludingSoftDeleted(params, conditions);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.galvedex.service.UserService#getUserHandlesByInstanceAndHandle(java
     * .lang.String, java.lang.String)
     */
    @Transactional
    public List<UserHandle> getUserHandlesByInstanceAndHandle(String serviceInstanceUuid, String handle) {
        // Returns null, not an empty list, when either argument is null.
        if (handle == null || serviceInstanceUuid == null) {
            logger.debug("Handle or service instance uuid received as null. Therefore returning null for the User Handles");
            return null;
        }
        return userHandleDAO.findByInstanceAndHandle(serviceInstanceUuid, handle, true);
    }

    private List<BaseConnector> getConnectorsOfEnabledServices(User user) {

        // One connector per handle in set order, so the list's size equals the handle count;
        // instances with several handles appear more than once.
        Set<UserHandle> userHandleList = user.getUserHandles();
        Iterator<UserHandle> userHandleIterator = userHandleList.iterator();
        List<BaseConnector> serviceEnabledForTenant = new ArrayList<>(userHandleList.size());
        while (userHandleIterator.hasNext()) {

            UserHandle userHandle = userHandleIterator.next();
            // May add null when no connector exists for the uuid; every caller skips or guards
            // against null entries.
            serviceEnabledForTenant.add(connectorManagementService.getServiceInstance(userHandle
                    .getServiceInstanceUuid()));
        }
        return serviceEnabledForTenant;
    }

    public Map<ServiceInstance, Boolean> getCloudServiceInstanceStatusMap(User user) {

        Map<ServiceInstance, Boolean> serviceAndServiceInstanceMap = new HashMap<>();

        List<ServiceInstance> allCloudServiceInstances = null;
        allCloudServiceInstances = connectorManagementService.getCloudTypeServiceInstances();
        // Every cloud-type instance starts as false.
        for (ServiceInstance instance : allCloudServiceInstances) {
            serviceAndServiceInstanceMap.put(instance, false);
        }

        for (UserHandle userHandle : user.getUserHandles()) {
            ServiceInstance serviceInstance = configurationManager.getInstanceByUUID(userHandle
                    .getServiceInstanceUuid());
            // Instances of CLOUD type reached through the user's handles are set to true; a false
            // entry is replaced only when the two ServiceInstance objects are equal as HashMap
            // keys.
            if (CloudConnectorFactory.ConnectorType.CLOUD.toString().equals(serviceInstance.getService().getType())) {
                serviceAndServiceInstanceMap.put(serviceInstance, true);
            }
        }
        return serviceAndServiceInstanceMap;
    }

    @Override
    public List<ServiceInstance> getCloudServiceInstance(User user, String category) {
        List<ServiceInstance> myCloudServiceInstances = new ArrayList<>();

        for (UserHandle userHandle : user.getUserHandles()) {
            ServiceInstance serviceInstance = configurationManager.getInstanceByUUID(userHandle
                    .getServiceInstanceUuid());
            // Only CLOUD-type instances; a null category accepts all, otherwise the category must
            // match exactly.
            if (CloudConnectorFactory.ConnectorType.CLOUD.toString().equals(serviceInstance.getService().getType())) {
                if (category == null) {
                    myCloudServiceInstances.add(serviceInstance);
                } else if (category.equals(serviceInstance.getService().getCategory())) {
                    myCloudServiceInstances.add(serviceInstance);
                }
            }
        }

        if (myCloudServiceInstances.size() > 1) {
            // Ordered by id ascending; nothing removes an instance reached through more than one
            // handle.
            Collections.sort(myCloudServiceInstances, new Comparator<ServiceInstance>() {
                @Override
                public int compare(ServiceInstance o1, ServiceInstance o2) {
                    return o1.getId().compareTo(o2.getId());
                }
            });

        }

        return myCloudServiceInstances;
    }

    public boolean isUserHasAnyActiveCloudService(User user) {

        for (UserHandle userHandle : user.getUserHandles()) {
            ServiceInstance serviceInstance = configurationManager.getInstanceByUUID(userHandle
                    .getServiceInstanceUuid());
            // Returns true at the first handle whose instance is of CLOUD type; no other state of
            // the handle or instance is checked.
            if (CloudConnectorFactory.ConnectorType.CLOUD.toString().equals(serviceInstance.getService().getType())) {
                return true;
            }
        }
        return false;
    }

    public List<String> getAllAccessibleCloudServiceCategories(User user) {
        List<String> myAccessibleCloudServiceCategories = new ArrayList<>();

        for (UserHandle userHandle : user.getUserHandles()) {
            ServiceInstance serviceInstance = configurationManager.getInstanceByUUID(userHandle
                    .getServiceInstanceUuid());
            // The contains check keeps each category once; ["Storage", "Compute"] comes back
            // sorted as ["Compute", "Storage"].
            if (CloudConnectorFactory.ConnectorType.CLOUD.toString().equals(serviceInstance.getService().getType())
                    && !myAccessibleCloudServiceCategories.contains(serviceInstance.getService().getCategory())) {
                myAccessibleCloudServiceCategories.add(serviceInstance.getService().getCategory());
            }
        }
        if (myAccessibleCloudServiceCategories.size() > 1) {
            Collections.sort(myAccessibleCloudServiceCategories, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return o1.compareTo(o2);
                }
            });

        }

        return myAccessibleCloudServiceCategories;
    }

    public Map<ServiceInstance, Boolean> getTenantEnabledCloudServiceInstanceStatusMap(User user) {
        Map<ServiceInstance, Boolean> serviceAndServiceInstanceMap = new HashMap<>();

        Set<TenantHandle> tenantServiceHandles = user.getTenant().getTenantHandles();
        ServiceInstance serviceInstance;
        // A tenant without a handle set yields null rather than an empty map.
        if (tenantServiceHandles == null) {
            return null;

        }

        for (TenantHandle tenantHandle : tenantServiceHandles) {
            serviceInstance = serviceInstanceDao.getInstanceByUUID(tenantHandle.getServiceInstanceId());
            // The tenant's CLOUD-type instances start as false.
            if ("CLOUD".equals(serviceInstance.getService().getType())) {
                serviceAndServiceInstanceMap.put(serviceInstance, Boolean.FALSE);
            }
        }

        for (UserHandle userHandle : user.getUserHandles()) {
            serviceInstance = configurationManager.getInstanceByUUID(userHandle.getServiceInstanceUuid());
            // Instances the user holds handles for are set to true, including any the tenant's
            // handles did not list.
            if ("CLOUD".equals(serviceInstance.getService().getType())) {
                serviceAndServiceInstanceMap.put(serviceInstance, true);
            }
        }
        return serviceAndServiceInstanceMap;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.galvedex.service.UserService#enableServicesForUser(com.galvedex.model.Tenant
     * , com.galvedex.model.User)
     */
    @Transactional
    public Map<String, Boolean> enableServicesForUser(Tenant tenant, User user) {
        Map<String, Boolean> serviceStatusMap = new HashMap<>();
        // A disabled user gets an empty map and no connector is touched.
        if (!user.isEnabled()) {
            return serviceStatusMap;
        }
        List<BaseConnector> mySignedUpServices = tenantService.getConnectorsOfEnabledServices(tenant);
        for (BaseConnector bConnector : mySignedUpServices) {
            Connector connector = (Connector) bConnector;
            if (connector == null) {
                continue;
            }
            // The connector's instance uuid decides whether the user already has an account on it.
            String instanceUUID = connector.getServiceInstanceConfiguration().getInstanceUUID();
            boolean bUpdateControls = false;
            if (getUserHandleByServiceInstanceUuid(user.getUuid(), instanceUUID) == null) {
                // check if the user has been authorized for the service

                ServiceInstance serviceInstance = configurationManager.getInstance(instanceUUID);
                // With no account yet, registration happens only when the user holds at least one
                // authority for that service and the connector has a handler.
                if (user.getAuthorities(serviceInstance.getService()).size() > 0) {
                    logger.debug("###Creating cloud account for: " + user.getUsername());
                    if (connector.getUserLifeCycleHandler() != null) {
                        connector.getUserLifeCycleHandler().register(user);
                        // Only newly registered instances are recorded, keyed by instance name;
                        // instances where the user already had an account are absent from the map.
                        serviceStatusMap.put(serviceInstance.getName(), Boolean.TRUE);
                        bUpdateControls = true;
                    }
                }
            } else {
                // An existing account needs no registration but still gets its controls refreshed.
                bUpdateControls = true;
            }
            if (bUpdateControls) {
                logger.debug("###Update Service Controls for: " + user.getUsername());
                // Controls are set with a null second argument after registration or for an
                // existing account.
                connector.getUserLifeCycleHandler().setControls(user, null);
            }

        }

        return serviceStatusMap;

    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.galvedex.service.USerService#getUserHandleByServiceInstanceUuid(java.
     * lang.String, java.lang.String)
     */
    @Transactional(readOnly = true)
    public UserHandle getUserHandleByServiceInstanceUuid(String userUuId, String serviceInstanceUuid) {
        // Includes removed users, so deleteUser can still find handles; an unknown uuid throws
        // NoSuchUserException from getUserByParam.
        User user = getUserByParam("uuid", userUuId, true);
        UserHandle userHandle = null;
        if (user != null) {
            if (user.getUserHandles() != null) {
                for (UserHandle handle : user.getUserHandles()) {
                    // The first handle in set order whose instance uuid matches is returned; the
                    // handle's own removed state is not checked.
                    if (handle.getServiceInstanceUuid().equals(serviceInstanceUuid)) {
                        userHandle = handle;
                        break;
                    }
                }

            }

        }

        return userHandle;
    }

    /**
     * Spring Security evaluates write permission on the user argument before the method runs.
     */
    @PreAuthorize("hasPermission(#user, 'write')")
    public void enable(User user) {
        // Unlocking happens always, but the account is enabled and its failed-login counter
        // cleared only when the email is verified.
        user.setLocked(false);
        if (user.isEmailVerified()) {
            user.setEnabled(true);
            user.setFailedLoginAttempts(0);
        }
        // enable services
        final User currentUser = user;

        // The connector calls run with portal privileges; the final copy lets the anonymous class
        // use the user.
        privilegeService.runAsPortal(new PrivilegedAction<Void>() {
            @Override
            public Void run() {
                List<BaseConnector> mySignedUpServices = getConnectorsOfEnabledServices(currentUser);
                for (BaseConnector bConnector : mySignedUpServices) {
                    Connector connector = (Connector) bConnector;
                    if (connector == null) {
                        continue;
                    }
                    String instanceUUID = connector.getServiceInstanceConfiguration().getInstanceUUID();

                    UserHandle uHandle = getUserHandleByServiceInstanceUuid(currentUser.getUuid(), instanceUUID);

                    // Only instances where the user already holds a handle are re-enabled; no new
                    // accounts are created here.
                    if (uHandle != null) {
                        logger.debug("###Creating cloud account for: " + currentUser.getUsername());
                        if (connector.getUserLifeCycleHandler() != null) {
                            connector.getUserLifeCycleHandler().enable(currentUser);
                        }
                    }
                }
                return null;
            }
        });
        // Persisted through update, which also sends a verification email when the address is
        // unverified.
        update(user);
    }

    @Transactional
    public void sendDeactivationMail(User user) {
        logger.debug("###Entering in sendDeactivationMail method.");
        logger.debug("###Sending deactivation email to user " + user.getUsername());
        // The event carries the user's uuid; the USER-scoped alert records that the mail was sent.
        context.publishEvent(new PortalEvent(user, actorService.getActor(), new UserDeactivateEmail(user.getUuid())));
        String message = "deactivation.email.sent";
        String messageArguments = user.getUsername();
        Event alert = new Event(new Date(), message, messageArguments, user, Event.Source.PORTAL, Event.Scope.USER,
                Event.Category.ACCOUNT, Event.Severity.INFORMATION, true);
        eventService.createEvent(alert, false);
        logger.debug("###Exiting sendDeactivationMail method.");
    }

    /*
     * Used to send password reset mail to the user
     */

    @Transactional
    public void sendResetPasswordMail(User user, String message, String messageArguments) {

        // The message key and arguments of the alert come from the caller.
        context.publishEvent(new PortalEvent(user, actorService.getActor(), new PasswordResetRequest(user
                .getUsername())));

        Event event = new Event(new Date(), message, messageArguments, user, Event.Source.PORTAL, Event.Scope.USER,
                Event.Category.ACCOUNT, Event.Severity.INFORMATION, true);
        eventService.createEvent(event, false);

    }

    /*
     * Used to send cloud user activation mail to the user
     */

    public void sendActivationMail(User user, String message, String messageArguments) {
        // Publishes the activation event by uuid and records the caller's message as a USER-scoped
        // alert.
        context.publishEvent(new PortalEvent(user, actorService.getActor(), new UserActivateEmail(user.getUuid())));
        Event alert = new Event(new Date(), message, messageArguments, user, Event.Source.PORTAL, Event.Scope.USER,
                Event.Category.ACCOUNT, Event.Severity.INFORMATION, true);
        eventService.createEvent(alert, false);

    }

    /*
     * Used to enable a cloud user and send the activation mail
     */

    @PreAuthorize("hasPermission(#user, 'write')")
    @Transactional
    public void enableAndSendActivationMail(User user) {

        // Same unlocking and enabling rules as enable.
        user.setLocked(false);
        // activate user only if email is verified.
        if (user.isEmailVerified()) {
            user.setEnabled(true);
            user.setFailedLoginAttempts(0);
        }
        // enable services
        final User currentUser = user;

        // As in enable, existing service accounts are re-enabled with portal privileges.
        privilegeService.runAsPortal(new PrivilegedAction<Void>() {
            @Override
            public Void run() {
                List<BaseConnector> mySignedUpServices = getConnectorsOfEnabledServices(currentUser);
                for (BaseConnector bConnector : mySignedUpServices) {
                    Connector connector = (Connector) bConnector;
                    if (connector == null) {
                        continue;
                    }
                    String instanceUUID = connector.getServiceInstanceConfiguration().getInstanceUUID();

                    UserHandle uHandle = getUserHandleByServiceInstanceUuid(currentUser.getUuid(), instanceUUID);

                    if (uHandle != null) {
                        logger.debug("###Creating cloud account for: " + currentUser.getUsername());
                        if (connector.getUserLifeCycleHandler() != null) {
                            connector.getUserLifeCycleHandler().enable(currentUser);
                        }
                    }
                }
                return null;
            }
        });

        // save the user
        update(user);
        // The activation mail is sent after the update, whether or not the user was actually
        // enabled.
        sendActivationMail(user, "activation.email.sent", user.getUsername());

    }

    /*
     * Used to disable user and send a deactivation mail to the user
     */

    @PreAuthorize("hasPermission(#user, 'write')")
    @Transactional
    public void disableAndSendDeactivationMail(User user) {

        // Same locking and disabling rules as disable.
        user.setLocked(true);
        if (user.getTenant().getState().equals(Tenant.State.ACTIVE)) {
            user.setEnabled(false);
            List<BaseConnector> mySignedUpServices = getConnectorsOfEnabledServices(user);

            for (BaseConnector bConnector : mySignedUpServices) {
                Connector connector = (Connector) bConnector;
                if (connector == null) {
                    continue;
                }
                String instanceUUID = connector.getServiceInstanceConfiguration().getInstanceUUID();
                UserHandle uHandle = getUserHandleByServiceInstanceUuid(user.getUuid(), instanceUUID);

                if (uHandle != null) {
                    logger.debug("###Locking cloud account for: " + user.getUsername());
                    if (connector.getUserLifeCycleHandler() != null) {
                        connector.getUserLifeCycleHandler().disable(user);
                    }
                }

            }

        }

        // save
        update(user);
        // The deactivation mail is sent in every tenant state, even when only the lock was
        // applied.
        sendDeactivationMail(user);
    }

    @Override
    @Transactional
    public User update(com.pelvaro.cpbm.access.User user, BindingResult result) {
        logger.debug("###Entering in update(user, result) method.");
        beanValidatorService.validate(user, result);
        if (result.hasErrors()) {
            logger.debug("###beanValidatorService resulted errors.");
        } else {
            // When validation fails the user is neither merged nor mirrored to LDAP.
            update(user.getObject());
        }
        logger.debug("###Exiting update(user, result) method.");
        // The wrapped model object is returned even when validation failed and nothing was saved.
        return user.getObject();
    }

    @Override
    public boolean authenticateUserInDirectoryService(String username, String password) {
        return directoryService.authenticateUser(username, password);
    }

    @Override
    @Transactional
    public void generateApiKeyAndSecretKey(User user) {
        // Both keys are replaced, so requests signed with the old pair no longer match any user.
        String keys[] = createApiKeyAndSecretKey();
        user.setApiKey(keys[0]);
        user.setSecretKey(keys[1]);
        userDAO.merge(user);
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isInCurrentSession(User user) {
        // Hibernate's Session.contains reports whether this instance is associated with the
        // current session, not whether the row exists.
        return sessionFactory.getCurrentSession().contains(user);
    }

    @Override
    @Transactional
    public Map<String, Boolean> enableServices(Tenant tenant, User user) {
        // Returns the names of instances on which the user was newly registered.
        return enableServicesForUser(tenant, user);
    }

    @Override
    @Transactional
    public void enableServices(User user) {
        enableServicesForUser(user.getTenant(), user);
    }

    /**
     * Registers the user with the given service instance when the user's profile grants an
     * authority of its service and the user has no account there yet, then sets the user's
     * controls.
     */
    @Override
    @Transactional
    public void enableServices(User user, ServiceInstance serviceInstance) {
        // A disabled user is left alone, as is an instance whose connector is not a Connector
        // (including null) or lacks a user lifecycle handler.
        if (!user.isEnabled()) {
            return;
        }
        BaseConnector baseConnector = connectorManagementService.getServiceInstance(serviceInstance.getUuid());
        if (!(baseConnector instanceof Connector) || ((Connector) baseConnector).getUserLifeCycleHandler() == null) {
            return;
        }
        Connector connector = (Connector) baseConnector;
        // Registration needs at least one authority for the instance's service; an existing
        // account skips that check and only gets its controls set.
        if (getUserHandleByServiceInstanceUuid(user.getUuid(), serviceInstance.getUuid()) == null) {
            if (user.getAuthorities(serviceInstance.getService()).isEmpty()) {
                return;
            }
            logger.debug("###Creating cloud account for: " + user.getUsername());
            connector.getUserLifeCycleHandler().register(user);
        }
        connector.getUserLifeCycleHandler().setControls(user, null);
    }

    /**
     * Registers the user with each instance of the named service that the tenant has enabled and
     * where the user has no account yet.
     */
    @Override
    @Transactional
    public void publishServiceUserRegister(User user, String cloudServiceName) {
        // Walks the connectors of services the tenant has enabled, skipping anything that is not a
        // Connector.
        for (BaseConnector bConnector : tenantService.getConnectorsOfEnabledServices(user.getTenant())) {
            if (!(bConnector instanceof Connector)) {
                continue;
            }
            Connector connector = (Connector) bConnector;
            String instanceUUID = connector.getServiceInstanceConfiguration().getInstanceUUID();
            ServiceInstance serviceInstance = configurationManager.getInstance(instanceUUID);
            // The service name must match exactly and case-sensitively; instances where the user
            // already has a handle or that lack a handler are skipped.
            if (serviceInstance != null && serviceInstance.getService().getServiceName().equals(cloudServiceName)
                    && getUserHandleByServiceInstanceUuid(user.getUuid(), instanceUUID) == null
                    && connector.getUserLifeCycleHandler() != null) {
                logger.debug("###Registering " + user.getUsername() + " with " + cloudServiceName);
                connector.getUserLifeCycleHandler().register(user);
            }
        }
    }

    @Override
    @Transactional
    public void enableServiceAllUsers(Tenant tenant, String serviceName) {
        // Fetches every non-removed user of the tenant in all profiles without paging; disabled
        // users are not registered.
        for (User user : getUsersInTenantByProfile(tenant, null, null, null)) {
            if (user.isEnabled()) {
                publishServiceUserRegister(user, serviceName);
            }
        }
    }

    /**
     * Returns the newest active user handle of the given service instance with the given handle.
     */
    @Override
    @Transactional(readOnly = true)
    public UserHandle getLatestUserHandle(String cloudServiceName, String userHandle) {
        // as ConnectorRegisterServiceImpl calls it: the user's uuid and the service instance uuid
        Set<UserHandle> handles = get(cloudServiceName).getUserHandles();
        UserHandle latest = null;
        if (handles != null) {
            for (UserHandle handle : handles) {
                // Among handles on the matching instance the largest id wins; ids 7 and 12 give
                // 12, and no match returns null.
                if (handle.getServiceInstanceUuid().equals(userHandle) && (latest == null || latest.getId() < handle.getId())) {
                    latest = handle;
                }
            }
        }
        return latest;
    }

    /**
     * Returns the user's cloud service instances named svcIName (any name when blank) whose name
     * contains searchString (ignoring case; any when blank).
     */
    @Override
    @Transactional(readOnly = true)
    public List<ServiceInstance> getServiceInstance(User user, String svcIName, String searchString) {
        List<ServiceInstance> matching = new ArrayList<ServiceInstance>();
        for (ServiceInstance serviceInstance : getCloudServiceInstance(user, null)) {
            String name = serviceInstance.getName();
            // A blank svcIName matches any name, otherwise names are compared ignoring case; a
            // search of "prod" matches "Prod-East".
            if ((StringUtils.isBlank(svcIName) || svcIName.equalsIgnoreCase(name))
                    && (StringUtils.isBlank(searchString) || StringUtils.containsIgnoreCase(name, searchString))) {
                matching.add(serviceInstance);
            }
        }
        return matching;
    }

    /**
     * Makes the address of the given alert preference the user's primary e-mail; the former
     * primary address takes its place in the preference, each keeping its verified state.
     */
    @Override
    @Transactional
    public UserAlertPreferences setPrimaryEmailAddress(User user, UserAlertPreferences alertPreferences)
            throws NoSuchUserException {
        // The user is reloaded by id, excluding removed users; no match throws
        // NoSuchUserException.
        User storedUser = getUserByParam("id", user.getId(), false);
        String formerEmail = storedUser.getEmail();
        // A user with a@x verified and a preference with b@y unverified ends with b@y unverified
        // on the user and a@x verified on the preference.
        boolean formerVerified = storedUser.isEmailVerified();
        storedUser.setEmail(alertPreferences.getEmailAddress());
        storedUser.setEmailVerified(alertPreferences.isEmailVerified());
        alertPreferences.setEmailAddress(formerEmail);
        alertPreferences.setEmailVerified(formerVerified);
        alertPreferences.setUpdatedAt(new Date());
        alertPreferences.setUpdatedBy(actorService.getActor());
        // Verification email is suppressed even if the new primary address is unverified; LDAP
        // still receives the updated user.
        update(storedUser, false);
        // The merged preference is returned; the argument may not be the persistent copy.
        return userAlertPreferencesDAO.merge(alertPreferences);
    }

    /**
     * Replaces the user's handle oldUserHandle by newUserHandle; the old handle is marked removed.
     */
    @Override
    @Transactional
    public User updateUserHandles(String userId, UserHandle newUserHandle, UserHandle oldUserHandle) {
        // as ConnectorRegisterServiceImpl calls it: the user's uuid, the handle to add, the one it replaces
        User user = get(userId);
        // The old handle is soft removed and stored, then dropped from the user's collection.
        if (oldUserHandle != null) {
            oldUserHandle.setRemoved(new Date());
            oldUserHandle.setRemovedBy(actorService.getActor());
            userHandleDAO.merge(oldUserHandle);
            user.getUserHandles().remove(oldUserHandle);
        }
        if (newUserHandle != null) {
            newUserHandle.setUser(user);
            // The handle returned by save is what joins the user's collection; either handle may
            // be null and is then skipped.
            user.getUserHandles().add(userHandleDAO.save(newUserHandle));
        }
        // Merging the user persists the changed handle collection; the merged copy is returned.
        return userDAO.merge(user);
    }

}
