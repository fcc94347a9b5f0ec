/*
 * Loads one User by a named lookup parameter. Each known name maps to its own condition:
 * case-matched username, parsed id, encrypted secret key or email, API key, or API key via the
 * user handle. Any other name is used directly as a property. The final lookup either includes or
 * excludes soft-deleted users according to includeRemoved.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.User;
import com.galvedex.persistence.UserDAO;
import com.galvedex.utils.CryptoUtils;

import java.util.Map;

import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

/**
 * Implementation of user DAO
 */
@Repository("userDAO")
public class UserDAOImpl extends GenericHibernateDAO<User> implements UserDAO {

    @Override
    public User getUserByParam(String param, Object value, boolean includeRemoved) {
        Map<String, Object> conditions = getConditionsTemplate();
        // A null param throws NullPointerException here. For the id, secretKey, email and apiKey
        // branches, a null value fails at toString.
        if (param.equals("uuid")) {
            conditions.put("uuid", value);
        } else if (param.equals("username")) {
            conditions.put("username_ilike", value);
        } else if (param.equals("id")) {
            conditions.put("id_eq", new Long(value.toString()));
        } else if (param.equals("secretKey")) {
            conditions.put("cryptedSecretKey", CryptoUtils.encrypt(value.toString(), CryptoUtils.keyGenerationSeed));
        } else if (param.equals("email")) {
            conditions.put("cryptedEmail", CryptoUtils.encrypt(value.toString(), CryptoUtils.keyGenerationSeed));
        } else if (param.equals("apiKey")) {
            conditions.put("apiKey_eq", value.toString());
        } else if (param.equals("userHandle.apiKey")) {
            // The user id is resolved through the handle alias, then the user is loaded by id
            // below so that includeRemoved applies as for the other params.
            Object id = getCriteria().createAlias("userHandle", "userHandle").add(Restrictions.eq("userHandle.apiKey", value))
                    .setProjection(Projections.id()).uniqueResult();
            // When no handle carries the API key, null is returned at once and the second query is
            // skipped.
            if (id == null) {
                return null;
            }
            conditions.put("id_eq", id);
        } else {
            // An unrecognised param name is passed on unchanged as the condition key, so it must
            // be a property name the criteria builder accepts.
            conditions.put(param, value);
        }
        if (includeRemoved) {
            return findDistinctByCriteria(conditions);
        } else {
            return findDistinctByCriteriaExcludingSoftDeleted(conditions);
        }
    }
}
