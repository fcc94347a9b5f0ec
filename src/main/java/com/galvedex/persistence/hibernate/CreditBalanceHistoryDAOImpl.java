/*
 * Lists a tenant's credit balance history entries, newest first by creation time, through a single
 * criteria query.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.CreditBalanceHistory;
import com.galvedex.model.Tenant;
import com.galvedex.persistence.CreditBalanceHistoryDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Implementation of {@link CreditBalanceHistoryDAO} to do database dependent operations for the
 * entity {@link CreditBalanceHistory}.
 */
@Repository("creditBalanceHistoryDAO")
public class CreditBalanceHistoryDAOImpl extends GenericHibernateDAO<CreditBalanceHistory> implements CreditBalanceHistoryDAO {

    @Override
    public List<CreditBalanceHistory> findByTenant(Tenant tenant) {

        // setOrderBy returns the SearchParams, which lets it chain onto the constructor. DESC on
        // createdAt puts the latest entry first.
        SearchParams params = new SearchParams().setOrderBy("createdAt", SearchParams.Order.DESC);
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("tenant", tenant);
        return findByCriteria(params, conditions);
    }

}
