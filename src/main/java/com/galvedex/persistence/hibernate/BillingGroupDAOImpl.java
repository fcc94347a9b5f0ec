/*
 * Persists and retrieves billing groups by passing each call to inherited generic Hibernate
 * helpers: save for creation, find for id lookup, findAll for listing and a criteria query for
 * name lookup.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.BillingGroup;
import com.galvedex.persistence.BillingGroupDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.Collection;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("billingGroupDAO")
public class BillingGroupDAOImpl extends
        GenericHibernateDAO<BillingGroup> implements BillingGroupDAO {

    @Override
    public BillingGroup createBillingGroup(BillingGroup billingGroup) {
        return save(billingGroup);
    }

    @Override
    public Collection<BillingGroup> getBillingGroups() {
        return findAll(new SearchParams());
    }

    @Override
    public BillingGroup getBillingGroup(Long id) {
        return find(id);
    }

    @Override
    public BillingGroup getBillingGroup(String name) {
        // Name lookup adds a name condition to the base conditions map and returns the single
        // distinct match.
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("name", name);
        return findDistinctByCriteria(conditions);
    }

}
