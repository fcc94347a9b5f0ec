/*
 * Finds a CurrencyValue by currency code and lists the active currencies in rank order, both
 * through the inherited criteria helpers.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.CurrencyValue;
import com.galvedex.persistence.CurrencyValueDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Implementation of {@link CurrencyValueDAO} to do database dependent operations for the entity
 * {@link CurrencyValue}.
 */
@Repository("currenyValues")
public class CurrencyValueDAOImpl extends GenericHibernateDAO<CurrencyValue> implements CurrencyValueDAO {

    @Override
    public CurrencyValue findByCurrencyCode(String code) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("currencyCode", code);
        return findDistinctByCriteria(conditions);
    }

    @Override
    public List<CurrencyValue> findAllActiveCurrencies() {
        Map<String, Object> conditions = getConditionsTemplate();
        // Only rows flagged active are returned, and they are sorted by rank ascending, so the
        // lowest rank value comes first.
        conditions.put("active", true);
        SearchParams parameters = new SearchParams("rank", SearchParams.Order.ASC);
        return findByCriteria(parameters, conditions);
    }

}
