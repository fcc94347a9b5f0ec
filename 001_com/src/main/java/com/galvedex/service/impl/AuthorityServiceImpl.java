/*
 * Transactional lookups of Authority records through AuthorityDAO, by authority name, by a single
 * scope, or by a profile's scope. getAllApplicableAuthorities expands the profile's scope into its
 * sub-scopes with SecurityContextScope.getSubScopes. It then fetches authorities for all of those
 * scopes in one DAO call.
 */
package com.galvedex.service.impl;

import com.galvedex.model.Authority;
import com.galvedex.model.Profile;
import com.galvedex.model.SecurityContextScope;
import com.galvedex.persistence.AuthorityDAO;
import com.galvedex.service.AuthorityService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * AuthorityScope service implementation
 */
@Service("authorityService")
public class AuthorityServiceImpl implements AuthorityService {

    private static Logger logger = Logger.getLogger(AuthorityServiceImpl.class);

    @Autowired
    private AuthorityDAO authorityScopeDAO;

    @Override
    @Transactional	
    public Authority findByAuthority(String authority) {
        logger.debug("Inside method findByAuthority.");

        return authorityScopeDAO.findByAuthority(authority);
    }

    @Transactional	
    public List<Authority> findByScope(SecurityContextScope.Scope type) {
        logger.debug("Inside method findByType.");

        return authorityScopeDAO.findByScope(type);
    }

    @Transactional	
    public Collection<Authority> getAllApplicableAuthorities(Profile profile) {
        logger.trace("Inside method getAuthorities");

        // The DAO result is added to a new ArrayList, so the caller receives a list distinct from
        // the DAO's collection.
        Collection<Authority> authorities = new ArrayList<Authority>();
        Collection<SecurityContextScope.Scope> scopes = SecurityContextScope.getSubScopes(profile.getScope());
        authorities.addAll(authorityScopeDAO.findByScopes(scopes));

        return authorities;
    }
    
    @Override
    public List<Authority> getAllAuthorities() {
        // Unlike the other lookups here, this method is not annotated @Transactional.
        return authorityScopeDAO.findAll(null);
		
	}
}
