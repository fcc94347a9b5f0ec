/*
 * Base class that gives its service subclasses a shared set of Spring-injected collaborators
 * through protected fields. It also adds small checks on a user's granted authorities and tenant
 * ownership, plus a helper that writes to standard error.
 */
package com.galvedex.service.impl;

import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.galvedex.internal.service.ActorService;
import com.galvedex.internal.service.CustomFieldService;
import com.galvedex.internal.service.PrivilegeService;
import com.galvedex.model.User;
import com.galvedex.portal.config.Configuration;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.security.core.GrantedAuthority;

/**
 * Abstract class for populating common autowired objects used by different service classes
 * 
 */
public class AbstractService {

    @Autowired
    protected Configuration config;
    
    @Autowired
    protected ApplicationContext context;

    @Autowired
    protected ActorService actorService;

    @Autowired
    protected PrivilegeService privilegeService;
    
    @Autowired
    protected SessionFactory sessionFactory;
    
    @Autowired
    protected CustomFieldService customFieldService;
    
    @Autowired
    protected ConnectorManagementService connectorManagementService;

    /**
     * Walks the user's authorities and returns true at the first authority string exactly equal to
     * role. The comparison is case-sensitive, and a user with no authorities gets false.
     */
    protected boolean userHasPrivilegeOf(User user, String role) {
        for (GrantedAuthority authority : user.getAuthorities()) {
            if (authority.getAuthority().equals(role)) return true;
        }
        return false;
    }

    protected boolean userHasAccountAdminPrivilege(User user) {
        return userHasPrivilegeOf(user, "ROLE_ACCOUNT_ADMIN");
    }

    /**
     * Uses User.equals against the tenant's owner, so the user's tenant must be set.
     */
    protected boolean userIsTheTenantOwner(User user) {
        return user.equals(user.getTenant().getOwner());
    }
    
    /**
     * Writes to standard error with an "OUTPUT " prefix, bypassing any logger.
     */
    public void print(Object output) {
        System.err.println("OUTPUT " + output);
    }
}
