/*
 * Manages role profiles and their authority links through ProfileDAO, mostly inside transactions.
 * listValidProfiles picks the profiles a user may be given by whether the tenant is the system
 * tenant, whether the user owns it, or neither. save replaces a profile's authorities with a named
 * set while update only adds to them; both check each authority's scope against the profile's
 * scope before changing it. The listing overloads turn offset or scope-class queries into the
 * DAO's page form.
 */
package com.galvedex.service.impl;

import com.galvedex.internal.service.ActorService;
import com.galvedex.model.Authority;
import com.galvedex.model.Profile;
import com.galvedex.model.ProfileAuthority;
import com.galvedex.model.SecurityContextScope;
import com.galvedex.model.SecurityContextScope.Scope;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.persistence.ProfileDAO;
import com.galvedex.service.AuthorityService;
import com.galvedex.service.ProfileService;
import com.galvedex.service.TenantService;
import com.galvedex.service.exceptions.ProfileServiceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("profileService")
public class ProfileServiceImpl implements ProfileService {
    private static Logger logger = Logger.getLogger(ProfileServiceImpl.class);
    
    @Autowired
    private ProfileDAO profileDAO;
    @Autowired
    private TenantService tenantService;
    @Autowired
    private ActorService actorService;
    @Autowired
    private AuthorityService authorityService;
    
    /**
     * Extends lists returned by the DAO in place with addAll, so those lists must be mutable.
     * Exclusions rely on Profile equality with the profile looked up by name, and remove drops
     * only the first equal element.
     */
    public List<Profile> listValidProfiles(Tenant tenant, User user) {
        logger.debug("###Entering in listValidProfiles method.");
        List<Profile> profiles = null;
        if (tenantService.getSystemTenant().equals(tenant)) {
            // if accessed from ops account then return global and global admin scoped profiles
            profiles = profileDAO.listProfiles(Scope.GLOBAL);
            profiles.addAll(
                    profileDAO.listProfiles(Scope.GLOBAL_ADMIN));
            //Ops system, and root profile shouldn't be included in the list
            profiles.remove(profileDAO.findByName("System"));
            profiles.remove(profileDAO.findByName("Root"));
            // Tests the acting user's profile, not the user passed in: an Ops Admin sees the list
            // without Ops Admin whatever user it is for, while other system-tenant actors keep it.
            if (actorService.getActor().getProfile().getName().equals("Ops Admin")) {
                //Ops admin profile shouldn't be included in the list
                profiles.remove(profileDAO.findByName("Ops Admin"));
            }
        } else if (tenant.getOwner().equals(user)) {
            // if accessed by master user then return master user profile
            profiles = new ArrayList<Profile>();
            profiles.add(profileDAO.findByName("Master User"));
        } else {
            // if its another user, dont allow to create master user
            profiles = profileDAO.listProfiles(Scope.TENANT);
            // Example: TENANT profiles [A, Master User] plus TENANT_ADMIN [B] give [A, Master
            // User, B], and the removal below leaves [A, B].
            profiles.addAll(profileDAO.listProfiles(Scope.TENANT_ADMIN));
            profiles.remove(profileDAO.findByName("Master User"));
        }
        logger.debug("###Exiting listValidProfiles method.");
        return profiles;

    }

    @Override
    @Transactional
    public Profile getProfile(Long id) {
        return profileDAO.find(id);
    }

    @Transactional
    public Profile createProfile(Profile profile) {
        return profileDAO.save(profile);
    }

    /**
     * Makes the profile's authorities equal to authorityNames: current {A, B} with names {B, C}
     * removes A and adds C. An empty array strips them all. Matching needs ProfileAuthority
     * equality by value, since newList holds fresh objects.
     */
    @Transactional
    public void save(Profile profile, String[] authorityNames) {
        logger.debug("###Entering in save method.");
        List<ProfileAuthority> currList = profile.getAuthorityList();
        List<ProfileAuthority> newList = new ArrayList<ProfileAuthority>();
        for (String authorityName : authorityNames) {
            Authority authority = authorityService.findByAuthority(authorityName);
            // Every name is resolved and checked before the profile changes, so an out-of-scope
            // authority throws ProfileServiceException with the links as they were.
            if(!SecurityContextScope.isInScope(authority.getScope(), profile.getScope())) {
                throw new ProfileServiceException("Admin scoped authority cannot be mapped to the given profile");
            }
            ProfileAuthority profileAuthority = new ProfileAuthority(authority, profile);
            newList.add(profileAuthority);
        }
        for (ProfileAuthority auth : currList) {
            if (!newList.contains(auth)) {
                profile.removeAuthority(auth);
            }
        }
        for (ProfileAuthority auth : newList) {
            if (!currList.contains(auth)) {
                profile.addAuthority(auth);
            }
        }
        profile = profileDAO.merge(profile);
        logger.debug("###Exiting save method.");
    }

    /**
     * Unlike save, only adds: current {A, B} with names {B, C} becomes {A, B, C}, and an empty
     * array changes nothing; the scope check still runs first.
     */
    @Override
    @Transactional
    public void update(Profile profile, String[] authorityNames) {
        logger.debug("###Entering in update method.");
        List<ProfileAuthority> currList = profile.getAuthorityList();
        List<ProfileAuthority> newList = new ArrayList<ProfileAuthority>();
        for (String authorityName : authorityNames) {
            Authority authority = authorityService.findByAuthority(authorityName);
            if(!SecurityContextScope.isInScope(authority.getScope(), profile.getScope())) {
                throw new ProfileServiceException("Admin scoped authority cannot be mapped to the given profile");
            }
            ProfileAuthority profileAuthority = new ProfileAuthority(authority, profile);
            newList.add(profileAuthority);
        }
        for (ProfileAuthority auth : newList) {
            if (!currList.contains(auth)) {
                profile.addAuthority(auth);
            }
        }
        profile = profileDAO.merge(profile);
        logger.debug("###Exiting update method.");
    }

    /**
     * Clears each authority link's profile reference first, so none still points at the profile
     * being deleted.
     */
    @Transactional
    public void deleteProfile(Profile profile) {
        logger.debug("###Entering in deleteProfile method.");
        List<ProfileAuthority> authorityList = profile.getAuthorityList();
        for(ProfileAuthority authority: authorityList)
            authority.setProfile(null);
        profileDAO.delete(profile);
        logger.debug("###Exiting deleteProfile method.");
    }

    public void refresh(Profile profile){
        profileDAO.refresh(profile);
    }

    @Override
    @Transactional
    public Profile findProfileByName(String name) {
        return profileDAO.findByName(name);
    }

    @Override
    @PreAuthorize("hasRole('ROLE_PROFILE_CRUD')")
    @Transactional
    public Collection<Profile> listAllProfiles(Scope scope) {
        return profileDAO.listProfiles(scope);
    }

    @Transactional
    public Collection<Profile> listAllProfiles(String orderBy, boolean ascending, int page, int pageSize, String q) {
        // Null scopes means this method sets no scope restriction; q fills the slot the overload
        // below uses for name.
        return profileDAO.listProfiles(null, orderBy, ascending, page, pageSize, q);
    }

    /**
     * Lists the profiles of the given scopes whose names contain name, ordered by sortBy, one page
     * of maxResults rows from row firstResult (all rows when maxResults is 0). Profiles carry no
     * active flag, so activeOnly leaves the list as it is.
     */
    @Override
    @Transactional
    public Collection<Profile> listAllProfiles(Collection<Scope> scopes, String name, boolean activeOnly,
            int firstResult, int maxResults, String sortBy) {
        // Converts the offset to a page counted from 1 by integer division: firstResult 40 with
        // maxResults 20 gives page 3, and 25 gives page 2 since the division rounds down. Order is
        // always ascending.
        int page = maxResults > 0 ? firstResult / maxResults + 1 : 0;
        return profileDAO.listProfiles(scopes, sortBy, true, page, maxResults, name);
    }

    @Transactional
    public Collection<Profile> listAllProfilesOfClass(Scope scope) {
        // Lists every scope getAllScopes returns for this one, unpaged, with no name filter or
        // sort column, in the same page 0, size 0 form.
        Collection<Scope> allScopes = SecurityContextScope.getAllScopes(scope);
        return profileDAO.listProfiles(allScopes, null, true, 0, 0, null);
    }
    
}
