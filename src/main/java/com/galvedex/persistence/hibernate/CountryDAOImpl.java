/*
 * Queries Country rows by name, two-letter code or ISD code. getCountries builds a filtered,
 * sorted and paged list by turning each non-blank argument into a suffixed condition key. It then
 * picks an order field and direction and converts a 1-based page number into a start offset before
 * running one criteria query.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.Country;
import com.galvedex.persistence.CountryDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Repository;

/**
 * Implementation of {@link CountryDAO} to do database dependent operations for the entity
 * {@link Country}.
 */
@Repository("countryDAO")
public class CountryDAOImpl extends GenericHibernateDAO<Country> implements CountryDAO {

    @Override
    public Country findByName(String name) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("name", name);
        return findDistinctByCriteria(conditions);

    }

    @Override
    public Country findByCode(String code) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("countryCode2", code);
        return findDistinctByCriteria(conditions);

    }

    @Override
    public List<Country> findByIsdCode(String code) {

        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("isdCode", code);
        // Returns every match as a list rather than one distinct result.
        return findByCriteria(null, conditions);
    }

    @Override
    public List<Country> getCountries(String searchQuery, String countryCode, String isdCode, Integer pageNo,
            Integer pageSize, Country.OrderBy orderBy, Boolean isAscending) {

        Map<String, Object> parameters = getConditionsTemplate();

        if (StringUtils.isNotBlank(searchQuery)) {
            // The _ilike key is paired with % on both sides, so the search text can match anywhere
            // in the name.
            parameters.put("name_ilike", "%" + searchQuery + "%");
        }

        if (StringUtils.isNotBlank(countryCode)) {
            parameters.put("countryCode2_eq", countryCode);
        }

        if (StringUtils.isNotBlank(isdCode)) {
            parameters.put("isdCode_eq", isdCode);
        }

        SearchParams params = null;

        // With no orderBy, results are sorted ascending by the COUNTRY_ORDER field and isAscending
        // is ignored. Otherwise the direction is DESC unless isAscending is true.
        if (orderBy == null) {
            params = new SearchParams(Country.OrderBy.COUNTRY_ORDER.getFieldName(), SearchParams.Order.ASC);
        } else {
            SearchParams.Order order = SearchParams.Order.DESC;
            if (isAscending != null && isAscending) {
                order = SearchParams.Order.ASC;
            }
            params = new SearchParams(orderBy.getFieldName(), order);
        }
        parameters.put("order_isnotnull", null);
        if (pageSize != null) {
            params.setMaxResults(pageSize);
        }
        if (pageNo != null) {
            // Pages are 1-based, so page 3 with pageSize 20 starts at (3 - 1) * 20 = 40. Zero or
            // negative pages leave the start unchanged, and a null pageSize makes the offset use
            // the max results SearchParams already holds.
            if (pageNo.intValue() > 0) {
                params.setStart((pageNo.intValue() - 1) * params.getMaxResults());
            }
        }

        return findByCriteria(params, parameters);

    }
}
