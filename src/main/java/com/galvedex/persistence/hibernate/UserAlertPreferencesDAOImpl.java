/*
 * Reads a user's UserAlertPreferences as a list with descending order, or counts them with an HQL
 * count query.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.User;
import com.galvedex.model.UserAlertPreferences;
import com.galvedex.persistence.UserAlertPreferencesDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Implementation of UserAlertPreferences DAO
 */
@Repository("userAlertPreferencesDAO")
public class UserAlertPreferencesDAOImpl extends GenericHibernateDAO<UserAlertPreferences> implements UserAlertPreferencesDAO {

    @Override
    public List<UserAlertPreferences> findByUser(User user) {
        SearchParams params = new SearchParams();
        // Only the direction is set here, and the sort property comes from the SearchParams
        // defaults.
        params.setOrder(SearchParams.Order.DESC);
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("user", user);
        return findByCriteria(params, conditions);
    }

    @Override
    public long count(User user) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        String query = "select count(*) from UserAlertPreferences uap where uap.user=:user";
        parameters.put("user", user);
        // The count uses the same user equality as findByUser, so it gives the total size that
        // findByUser would return if it did not page.
        return findCountByQuery(query, parameters);
    }

}
