package com.galvedex.service;

import com.galvedex.model.Profile;
import com.galvedex.model.SecurityContextScope;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;

import java.util.Collection;
import java.util.List;

import org.springframework.security.access.prepost.PostAuthorize;
import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Profile service.
 */
public interface ProfileService {

    /**
     * list Roles for the other tenant's profile, this is invoked in the context of one tenant, but on behalf of another
     * tenant - as is the case for a service admin
     * 
     * @param tenant the tenant this profile belongs to
     * @param user the user this runtime acts on behalf of
     * @return list of Profiles
     */
    @PreAuthorize("hasPermission(#tenant, 'usermgmt') or hasRole('ROLE_ACCOUNT_USER_CRUD')")
    List<Profile> listValidProfiles(Tenant tenant, User user);

    /**
     * Retrieves a profile of the given ID.
     * 
     * @param id the id of the profile
     * @return the profile; null if not found
     */
    @PostAuthorize("returnObject == null or returnObject.operationsProfile == false "
            + "or hasRole('ROLE_USER_CRUD')")
    Profile getProfile(Long id);

    /**
     * List all profiles in the service; only those that are accessible to the caller.
     */
    @PreAuthorize("hasRole('ROLE_PROFILE_CRUD')")
    Collection<Profile> listAllProfilesOfClass(SecurityContextScope.Scope scopeValue);

    /**
     * List all profiles in the service; only those that are accessible to the caller.
     */
    @PreAuthorize("hasRole('ROLE_PROFILE_CRUD')")
    Collection<Profile> listAllProfiles(SecurityContextScope.Scope scope);

    /**
     * List all profiles in the service; only those that are accessible to the caller.
     * 
     * @param scopes Collection<SecurityContextScope.Scope> the profile types to filter by
     * @param name String the profile name to filter by
     * @param activeOnly boolean whether to list active profiles only
     * @param firstResult int the first result for paging
     * @param maxResults int the maximum number of rows to return
     * @param sortBy - sorting Order
     */
    @PreAuthorize("hasRole('ROLE_PROFILE_CRUD')")
    Collection<Profile> listAllProfiles(Collection<SecurityContextScope.Scope> scopes, String name, boolean activeOnly,
            int firstResult, int maxResults, String sortBy);

    /**
     * Creates a profile
     * 
     * @param newProfile
     * @return Profile
     */
    @PreAuthorize("hasRole('ROLE_PROFILE_CRUD')")
    Profile createProfile(final Profile newProfile);

    /**
     * save a profile to the database
     * 
     * @param profile the profile to save
     * @param permissions the set of permissions for the profile
     */
    @PreAuthorize("hasRole('ROLE_PROFILE_CRUD')")
    void save(Profile profile, String[] permissions);

    /**
     * updates a profile in the database
     * 
     * @param profile the profile to save
     * @param permissions the set of permissions for the profile
     */
    @PreAuthorize("hasRole('ROLE_PROFILE_CRUD')")
    void update(Profile profile, String[] permissions);

    /**
     * Delete the profile
     * 
     * @param profile profile to delete
     */
    @PreAuthorize("hasRole('ROLE_PROFILE_CRUD')")
    void deleteProfile(Profile profile);

    /**
     * refresh the profile from the database to reflect latest data
     * 
     * @param profile
     */
    void refresh(Profile profile);

    /**
     * Find a profile by its name.
     * 
     * @param profileName the name of profile under search.
     * @return Profile the profile if found or null otherwise.
     */
    Profile findProfileByName(String profileName);
}
