/*
 * Looks up authorities through the DAO and keeps a map from authority string to Authority. The map
 * is filled with every row on first use by findByAuthority or save. Later misses go to the DAO and
 * are cached when found, and save overwrites the entry for the saved authority. Scope, service and
 * full-list queries bypass the cache and go straight to the DAO.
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("authorityService")
public class AuthorityServiceImpl implements AuthorityService {

    private static Logger logger = Logger.getLogger(AuthorityServiceImpl.class);
    /**
     * Null until intializeAuthorityCache runs; afterwards it is keyed by Authority.getAuthority().
     */
    private Map<String, Authority> authorityCache = null;

    /**
     * Loads all authorities into the cache on first use.
     */
    private void intializeAuthorityCache() {
        // The whole table is loaded only while the map is null, so later lookups fall back to the
        // DAO one key at a time.
        if (authorityCache == null) {
            authorityCache = new ConcurrentHashMap<String, Authority>();
            List<Authority> authorities = this.authorityScopeDAO.findAll(null);
            for (Authority authority : authorities) {
                authorityCache.put(authority.getAuthority(), authority);
            }
        }
    }

    @Autowired
    private AuthorityDAO authorityScopeDAO;

    /**
     * Returns the authority based on the authority string.
     */
    @Override
    @Transactional
    public Authority findByAuthority(String authority) {
        logger.debug("Inside method findByAuthority.");
        intializeAuthorityCache();
        if (authorityCache.containsKey(authority)) {
            return authorityCache.get(authority);
        }
        Authority newAuthority = this.authorityScopeDAO.findByAuthority(authority);
        // Only authorities that were found are cached, since ConcurrentHashMap rejects null
        // values, so an unknown string reaches the DAO on every call.
        if (newAuthority != null) {
            authorityCache.put(authority, newAuthority);
        }
        return newAuthority;
    }

    /**
     * Returns the Authority for the type.
     */
    @Transactional
    public List<Authority> findByScope(SecurityContextScope.Scope type) {
        logger.debug("Inside method findByType.");
        return authorityScopeDAO.findByScope(type);

    }

    /**
     * Returns all authorities which can be aggregated by this profile.
     */
    @Transactional
    public Collection<Authority> getAllApplicableAuthorities(final Profile profile) {
        logger.trace("Inside method getAllApplicableAuthorities");
        Collection<Authority> authorities = new ArrayList<Authority>();
        // Collects the authorities of every sub-scope of the profile's scope into a new list owned
        // by the caller.
        Collection<SecurityContextScope.Scope> scopes = SecurityContextScope.getSubScopes(profile.getScope());
        authorities.addAll(authorityScopeDAO.findByScopes(scopes));
        return authorities;
    }

    @Transactional
    public List<Authority> getAllAuthorities() {
        return authorityScopeDAO.findAll(null);
    }

    @Override
    @Transactional
    public Authority save(Authority authority) {
        Authority savedAuthority = authorityScopeDAO.save(authority);
        // The cache is loaded before the put, so a save before any lookup first reads all rows and
        // then replaces this key with the instance the DAO returned.
        intializeAuthorityCache();
        authorityCache.put(authority.getAuthority(), savedAuthority);
        return savedAuthority;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public List<Authority> findByService(com.galvedex.model.Service service) {
        logger.trace("Inside method findByService.");
        return authorityScopeDAO.findByService(service);
    }

    /**
     * Returns the authority of the given name, as findByAuthority does.
     */
    @Override
    @Transactional
    public Authority findAuthorityBy(String authorityName) {
        logger.trace("Inside method findAuthorityBy.");
        // Goes through findByAuthority and therefore uses the same cache.
        return findByAuthority(authorityName);
    }

}
