package com.galvedex.service;

import com.galvedex.model.User;
import com.galvedex.model.UserAlertPreferences;

import java.util.List;

import org.springframework.security.access.prepost.PostAuthorize;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.security.access.prepost.PreAuthorize;

/**
 * User Alert Preferences management
 * 
 */

public interface UserAlertPreferencesService {

    /**
     * User Alert Preference creation
     * 
     * @param user
     * @param alertValue alert value(email -> address; sms -> number with country code)
     * @param alertType
     * 
     * @return userAlertPreferences created 
     */
    @PreAuthorize("hasPermission(#user, 'write')")
    public UserAlertPreferences createUserAlertPreference(User user, String alertValue,
            UserAlertPreferences.AlertType alertType);

    /**
     * Returns a list of user alertings for creating views
     * 
     * @param user
     * @return List of user alertings
     */
    @PreAuthorize("hasPermission(#user, 'read')")
    @PostFilter("hasPermission(filterObject.user, 'read')")
    public List<UserAlertPreferences> listUserAlertPreferences(User user) throws Exception;

    /**
     * The pre-check needs read permission on the user. The post-filter then drops entries whose
     * own user the caller cannot read, so a page may hold fewer than maxResults. Unlike the
     * unpaged form, it declares no checked exception.
     */
    @PreAuthorize("hasPermission(#user, 'read')")
    @PostFilter("hasPermission(filterObject.user, 'read')")
    public List<UserAlertPreferences> listUserAlertPreferences(User user, Integer firstResult,
            Integer maxResults);

    /**
     * Returns a list of all user alertings for creating views
     * 
     * @param user
     * @return List of user alertings
     */
    @PreAuthorize("hasPermission(#user, 'read')")
    @PostFilter("hasPermission(filterObject.user, 'read')")
    public List<UserAlertPreferences> listAllUserAlertPreferences(User user);

    /**
     * Unlike the unpaged listAllUserAlertPreferences, this form declares throws Exception.
     */
    @PreAuthorize("hasPermission(#user, 'read')")
    @PostFilter("hasPermission(filterObject.user, 'read')")
    public List<UserAlertPreferences> listAllUserAlertPreferences(User user,
            Integer firstResult, Integer maxResults) throws Exception;

    /**
     * Persist User Alerting
     * 
     * @param userAlertPreferences
     */
    @PreAuthorize("hasPermission(#userAlertPreferences.user, 'write')")
    public void save(UserAlertPreferences userAlertPreferences);

    /**
     * Deletes user alert preference
     * 
     * @param userAlertPreferences
     */
    @PreAuthorize("hasPermission(#userAlertPreferences.user, 'write')")
    public void deleteUserAlertPreference(UserAlertPreferences userAlertPreferences);

    /**
     * Sends user alertings for user verification
     * 
     * @param userAlertPreferences
     */
    @PreAuthorize("hasPermission(#userAlertPreferences.user, 'read')")
    public void verifyUserAlertPreference(UserAlertPreferences userAlertPreferences);

    /**
     * Checked after the lookup. The caller needs read permission on the preference's user, or
     * ROLE_SYSTEM; otherwise access is denied even though the record was loaded.
     */
    @PostAuthorize("hasPermission(returnObject.user, 'read') or hasRole('ROLE_SYSTEM')")
    public UserAlertPreferences locateUserAlertPreference(Long id);

    /**
     * Same post-check as the lookup by id.
     */
    @PostAuthorize("hasPermission(returnObject.user, 'read') or hasRole('ROLE_SYSTEM')")
    public UserAlertPreferences locateUserAlertPreference(User user, String alertValue);

    /**
     * Checks whether the user already has a verified alert preference for the given alertValue
     * 
     * @param alertType
     * @param user
     * @param alertValue
     * @return true if such a user alert preference exists
     */
    @PreAuthorize("hasPermission(#user, 'read')")
    public boolean checkVerifiedUserAlertPrefsExists(UserAlertPreferences.AlertType alertType,
            User user, String alertValue);

    /**
     * Same read rule and argument order as checkVerifiedUserAlertPrefsExists: alert type, user,
     * then value.
     */
    @PreAuthorize("hasPermission(#user, 'read')")
    public boolean checkUserAlertPrefsExists(UserAlertPreferences.AlertType alertType, User user,
            String alertValue);

    @PreAuthorize("hasPermission(#user, 'read')")
    public long getCount(User user);

    /**
     * No access rule is declared. It works only on the list the caller supplies.
     */
    public List<UserAlertPreferences> getAllVerifiedEmailPrefs(List<UserAlertPreferences> list);

}
