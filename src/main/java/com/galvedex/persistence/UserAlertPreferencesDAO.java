/*
 * Persistence contract for user alert preferences, adding lookup of a user's preferences and their
 * count.
 */
package com.galvedex.persistence;

import com.galvedex.model.User;
import com.galvedex.model.UserAlertPreferences;

import java.util.List;

public interface UserAlertPreferencesDAO extends
        GenericDAO<UserAlertPreferences> {

    public List<UserAlertPreferences> findByUser(User user);

    public long count(User user);
}
