/*
 * Keeps Spring Security ACL entries for tenants and users in step with role rules stored through
 * AclRolePermissionDAO. New tenants and users get ACEs for each role row of their object kind, and
 * users also get READ/WRITE on themselves and READ on their tenant. Every grant loads or creates
 * the target's ACL through getAcl, inserts entries and saves with updateAcl. Revokes only edit an
 * ACL that already exists. setRoleBasedPermissionForAllTenants rebuilds these grants tenant by
 * tenant, revoking older entries before granting again, within one transaction.
 */
package com.galvedex.internal.service.impl;

import com.galvedex.internal.service.PrivilegeService;
import com.galvedex.model.AclRolePermission;
import com.galvedex.model.EntityBase;
import com.galvedex.model.Profile;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.persistence.AclRolePermissionDAO;
import com.galvedex.persistence.ProfileDAO;
import com.galvedex.portal.base.security.PortalPermission;
import com.galvedex.service.TenantService;
import com.galvedex.service.UserService;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.acls.domain.BasePermission;
import org.springframework.security.acls.domain.GrantedAuthoritySid;
import org.springframework.security.acls.domain.ObjectIdentityImpl;
import org.springframework.security.acls.domain.PrincipalSid;
import org.springframework.security.acls.model.AccessControlEntry;
import org.springframework.security.acls.model.MutableAcl;
import org.springframework.security.acls.model.MutableAclService;
import org.springframework.security.acls.model.NotFoundException;
import org.springframework.security.acls.model.ObjectIdentity;
import org.springframework.security.acls.model.Permission;
import org.springframework.security.acls.model.Sid;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("privilegeService")
public class PrivilegeServiceImpl implements PrivilegeService {
	
    private final Logger logger = Logger.getLogger(PrivilegeServiceImpl.class);

    @Autowired private MutableAclService aclService;
    @Autowired private UserService userService;
    @Autowired private TenantService tenantService;
    @Autowired private ProfileDAO profileDAO;
    @Autowired private AclRolePermissionDAO aclRolePermissionDAO;

	public void newTenant(Tenant newTenant) {
		logger.debug("###Entering in newTenant method");
		// Each role row grants its permissions to its authority through the String overload, which
		// goes through grantPrivilegesWithCheck, so running this again on the same tenant skips
		// permissions the authority already holds. If there are no rows, nothing is granted.
		List<AclRolePermission> rolesAclList = aclRolePermissionDAO.findByAclObject(AclRolePermission.AclObject.TENANT); 
		for (AclRolePermission roleAclPermission : rolesAclList){
			List<Permission> permissionList = roleAclPermission.getAllPermissionOnRole();
			// A presized array lets toArray fill it and keep the Permission type; an empty row
			// list gives an empty varargs call.
			Permission[] arrPermission = new Permission[permissionList.size()];
			grantPrivileges(newTenant, roleAclPermission.getAuthority(), permissionList.toArray(arrPermission));
		}
		logger.debug("###Exiting newTenant method");
	}

	public void newUser(User newUser) {
		logger.debug("###Entering in newUser method");
		List<AclRolePermission> rolesAclList = aclRolePermissionDAO.findByAclObject(AclRolePermission.AclObject.USER); 
		for (AclRolePermission roleAclPermission : rolesAclList){
			List<Permission> permissionList = roleAclPermission.getAllPermissionOnRole();
			Permission[] arrPermission = new Permission[permissionList.size()];
			// Role grants use the checked path, but the owner and tenant grants below go through
			// the Sid overload, which inserts ACEs without looking for existing ones.
			grantPrivileges(newUser, roleAclPermission.getAuthority(), permissionList.toArray(arrPermission));
		}

        // Owner privileges
        grantPrivileges(newUser, newUser, BasePermission.READ, BasePermission.WRITE);

        // Read privilege on the user's tenant
        grantPrivileges(newUser.getTenant(), newUser, BasePermission.READ);
        logger.debug("###Exiting newUser method");
	}

	public void newServiceProviderUser(User newServiceProviderUser) {
		logger.debug("###Entering in new Service Provider User method");
        // The grant goes to the ROLE_USER authority, not to this user, and uses the checked path,
        // so repeated calls add no second READ entry.
        grantPrivileges(newServiceProviderUser.getTenant(), "ROLE_USER", BasePermission.READ);
        logger.debug("###Exiting new Service Provider User method");
    }

    /**
     * Loads the target's ACL, or creates one owned by the portal system user with inheritance off.
     * The owner and inheritance changes are saved only because every caller runs updateAcl
     * afterwards.
     */
    private MutableAcl getAcl(EntityBase target) {
    	logger.debug("###Entering in getAcl method");
        // Spring builds the identity from the entity's class and the value of its getId method.
        ObjectIdentity identity = new ObjectIdentityImpl(target);
        MutableAcl acl = null;
        try {
            acl = (MutableAcl) aclService.readAclById(identity);
        }
        catch (NotFoundException nfe) {
            acl = aclService.createAcl(identity);
            acl.setOwner(new PrincipalSid(userService.getSystemUser(UserService.Handle.PORTAL).getUsername()));
            acl.setEntriesInheriting(false);
        }
        logger.debug("###Exiting getAcl method");
        return acl;
    }

    private void grantPrivileges(EntityBase target, User user, Permission... grant) {
        grantPrivileges(target, new PrincipalSid(user.getUsername()), grant);
    }

    private void grantPrivileges(EntityBase target, String authority, Permission... grant) {
        grantPrivilegesWithCheck(target, new GrantedAuthoritySid(authority), grant);
    }

    /**
     * Each permission is inserted at index 0, so later arguments end up first and new grants sit
     * ahead of older entries. For example, READ then WRITE leaves WRITE at 0 and READ at 1. All
     * inserted entries are granting, not denying.
     */
    private void grantPrivileges(EntityBase target, Sid sid, Permission... grant) {
        MutableAcl acl = getAcl(target);
        for (Permission granted: grant) {
            acl.insertAce(0, granted, sid, true);
        }
        aclService.updateAcl(acl);
    }


    private void revokePrivileges(EntityBase target, User user, Permission... revoke) {
        revokePrivileges(target, new PrincipalSid(user.getUsername()), revoke);
    }

    private void revokePrivileges(EntityBase target, String authority, Permission... revoke) {
        revokePrivileges(target, new GrantedAuthoritySid(authority), revoke);
    }

    private void revokePrivileges(EntityBase target, Sid sid, Permission... revoke) {
    	logger.debug("###Entering in revokePrivileges method");
        // An ACE is removed only when both its sid and its permission match one of the given
        // permissions.
        List<Permission> revoked = Arrays.asList(revoke);
        ObjectIdentity identity = new ObjectIdentityImpl(target);
        try {
            MutableAcl acl = (MutableAcl) aclService.readAclById(identity);
            List<AccessControlEntry> entries = acl.getEntries();
            // The loop walks backwards because deleteAce shifts later entries down. Deleting index
            // 3 leaves indices 0 to 2, which are still to be visited, unchanged.
            for (int order = entries.size() - 1; order >= 0; order--) {
                AccessControlEntry entry = entries.get(order);
                if ( entry.getSid().equals(sid) && revoked.contains(entry.getPermission())) {
                    acl.deleteAce(order);
                }
            }
            aclService.updateAcl(acl);
        }
        catch (NotFoundException ex) {
            // No ACL exists, so there is nothing to revoke
            return;
        }
        // This line is reached only when an ACL was found, because the catch returns early.
        logger.debug("###Exiting revokePrivileges method");
    }
    
    /**
     * Looked up by fixed profile names, so renaming a profile in the data changes what these
     * return.
     */
    public Profile getOwnerProfile() {
        return profileDAO.findByName("Master User");
    }

    public Profile getUserProfile() {
        return profileDAO.findByName("User");
    }

    /**
     * doPrivileged affects Java security-manager permission checks for the action. It does not
     * switch the Spring Security principal.
     */
    public <T> T runAsPortal(PrivilegedAction<T> action) {
        return AccessController.doPrivileged(action);
    }

	/**
	 * Undoes the user's principal grants on the tenant and on the user. Grants made to role
	 * authorities are not touched. When the target has no ACL, each step does nothing.
	 */
	public void revokeUserPrivileges(User user){
		logger.debug("###Entering in revokeUserPrivileges method");
		if (userService.hasAuthority(user, "ROLE_ACCOUNT_BILLING_ADMIN")) {
			revokePrivileges(user.getTenant(), user, BasePermission.READ, BasePermission.WRITE);
		}
		if (user.getProfile().isOperationsProfile()) {
			revokePrivileges(user.getTenant(), user, PortalPermission.USERMGMT);
		}
		
		// Owner privileges
		revokePrivileges(user, user, BasePermission.READ, BasePermission.WRITE);

		// Read privilege on the user's tenant
		revokePrivileges(user.getTenant(), user, BasePermission.READ);

		logger.debug("###Exiting revokeUserPrivileges method");
	}
	
    private void grantPrivilegesWithCheck(EntityBase target, Sid sid, Permission... grant) {
        // The varargs are copied into a LinkedList because the list from Arrays.asList is
        // fixed-size and cannot remove elements.
        List<Permission> toBeGranted = new LinkedList<Permission>(Arrays.asList(grant));
        MutableAcl acl = getAcl(target);
        List<AccessControlEntry> entries = acl.getEntries();
        for (AccessControlEntry entry : entries) {
            // Drops permissions this sid already holds. For example, asking for READ and WRITE
            // when a READ entry exists inserts only WRITE.
            if ( entry.getSid().equals(sid) && toBeGranted.contains(entry.getPermission())) {
                toBeGranted.remove(entry.getPermission());
            }
        }
        for (Permission granted : toBeGranted) {
            acl.insertAce(0, granted, sid, true);
        }
        aclService.updateAcl(acl);
    }
	
	/**
	 * All revokes and grants for every tenant run in one transaction, so a runtime exception rolls
	 * back the whole rebuild.
	 */
	@Transactional
    public void setRoleBasedPermissionForAllTenants() {

        logger.debug("### Entering setRoleBasedPermissionForAllTenants()");
	    // The system tenant is identified as the tenant of the ROOT system user.
	    Tenant systemTenant = tenantService.getSystemUser(UserService.Handle.ROOT).getTenant();
        List<Tenant> tenants = tenantService.list(0, 0, null, null, true, null, null, null, null,
                null, null, null, null);
        for (Tenant t : tenants) {
            User tenantOwner = t.getOwner();
            List<User> users = userService.list(0, 0, null, null, true, null, t.getId().toString(), null);
            // The system tenant keeps its owner entries and gets no role-based tenant grants, but
            // its users are still processed below.
            if (!t.equals(systemTenant)) {
                //Removing various tenants, tenant Owner permissions
                revokePrivileges(t, tenantOwner, BasePermission.WRITE, BasePermission.ADMINISTRATION, PortalPermission.USERMGMT);
                newTenant(t);
            }
            for (User user : users) {
            	//Skipping ROOT user and portal user for system tenant
            	if (t.equals(systemTenant) && (user.equals(userService.getSystemUser(UserService.Handle.ROOT)) || user.equals(userService.getSystemUser(UserService.Handle.PORTAL)))){
					continue;
				}

                //Removing various tenants, tenant users permissions
                revokePrivileges(user.getTenant(), user, BasePermission.READ);
                revokePrivileges(user, "ROLE_USER_CRUD", BasePermission.READ , BasePermission.WRITE , BasePermission.DELETE , BasePermission.ADMINISTRATION);
        		// This mirrors revokeUserPrivileges, so billing admins lose READ and WRITE on the
        		// tenant before their grants are rebuilt.
        		if (userService.hasAuthority(user, "ROLE_ACCOUNT_BILLING_ADMIN")) {
        			revokePrivileges(user.getTenant(), user, BasePermission.READ, BasePermission.WRITE);
        		}

                //Removing various tenants, previous Owner's permissions
                if (! tenantOwner.equals(user) && tenantOwner.getTenant().equals(user.getTenant())) {
                    revokePrivileges(user, tenantOwner, BasePermission.READ, BasePermission.WRITE, BasePermission.DELETE, BasePermission.ADMINISTRATION);
                }

                newUser(user);
                // Users with an operations profile also give ROLE_USER read access to their
                // tenant, through the checked path.
                if (user.getProfile().isOperationsProfile()) {
                    newServiceProviderUser(user);
                }
                
                //Removing tenant owner's permissions on other users
				if (user.equals(tenantOwner)) {
					// The owner is skipped here so that the self READ/WRITE just granted by
					// newUser is kept.
					continue;
				}
				// Runs after newUser, so any entries held by the tenant owner on this user are
				// removed once the rebuild is done.
				revokePrivileges(user, tenantOwner, BasePermission.READ, BasePermission.WRITE, BasePermission.DELETE, BasePermission.ADMINISTRATION);
			}
		}
        logger.debug("### Out setRoleBasedPermissionForAllTenants()");
	}
}
