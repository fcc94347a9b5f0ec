package com.galvedex.internal.service;

import com.galvedex.model.Profile;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;

import java.security.PrivilegedAction;

import org.springframework.security.access.annotation.Secured;

/**
 * Provides methods for privilege management while the application is running
 */
public interface PrivilegeService {

    
    /**
     * Add privileges to newly created tenant admin
     * @param tenant
     */
    public void newTenant(Tenant tenant);
    
    /**
     * Add appropriate role to newly created user
     * @param user
     */

    public void newUser(User user);
    
    /**
     * Add appropriate role to newly created vndr role
     * @param user
     */
    
	public void newServiceProviderUser(User user);
	
    /**
     * Returns owner profile.
     * @return {@link Profile}
     */
    public Profile getOwnerProfile();
    
    /**
     * Returns user profile.
     * @return {@link Profile}
     */
    public Profile getUserProfile();

    /**
     * Allows a system action to be performed
     * @param <T> Return type
     * @param privilegedAction the action to perform
     * @return result of action
     */
    @Secured( { "IS_AUTHENTICATED_ANONYMOUSLY", "RUN_AS_PORTAL" })
    public <T> T runAsPortal(PrivilegedAction<T> privilegedAction);

    /**
     * Carries no security annotation, so any required checks fall to the caller or the
     * implementation.
     */
    void revokeUserPrivileges(User user);
    
    /**
     * Set up role based permissions for all tenants
     */
    void setRoleBasedPermissionForAllTenants();
}
