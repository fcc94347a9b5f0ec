/*
 * Reads TenantPromotion rows by promotion token or by tenant. Some methods use the conditions map
 * with the inherited finders, and the others build Hibernate Criteria directly with Restrictions
 * for end-date checks.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.PromotionToken;
import com.galvedex.model.Tenant;
import com.galvedex.model.TenantPromotion;
import com.galvedex.persistence.TenantPromotionDAO;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

/**
 * Accessor to persistence layer for discounts
 */
@Repository("TenantDiscountDAO")
public class TenantPromotionDAOImpl extends GenericHibernateDAO<TenantPromotion> implements TenantPromotionDAO {

    @Override
    public List<TenantPromotion> findByPromotionToken(PromotionToken token) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("promotionToken", token);

        return findByCriteria(null, conditions);
    }

    @Override
    public List<TenantPromotion> findActivePromotionByPromotionToken(PromotionToken token) {
        // A promotion counts as active when it has no end date or its end date is strictly after
        // the current time. One ending exactly now is excluded.
        Criteria criteria = buildCriteria().add(
                Restrictions.or(Restrictions.gt("endDate", new Date()), Restrictions.isNull("endDate")));
        criteria.add(Restrictions.eq("promotionToken", token));
        return criteria.list();
    }

    @Override
    public TenantPromotion findByTenantAndActiveAsOf(Tenant tenant, Date date) {
        Criteria criteria = buildCriteria().add(Restrictions.eq("tenant", tenant));
        criteria.add(Restrictions.or(Restrictions.gt("endDate", date), Restrictions.isNull("endDate")));
        // The same end-date rule is applied against the given date. Hibernate's uniqueResult
        // returns null for no match and throws when more than one promotion of the tenant
        // qualifies.
        return (TenantPromotion) criteria.uniqueResult();
    }

    @Override
    public TenantPromotion findTenantPromotionForTrial(Tenant tenant) {
        // No end-date filter is applied, so uniqueResult also throws if the tenant has more than
        // one promotion row of any date.
        Criteria criteria = getCriteria().add(Restrictions.eq("tenant", tenant));
        return (TenantPromotion) criteria.uniqueResult();
    }

}
