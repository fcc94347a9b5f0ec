/*
 * Queries the links between catalogs and product bundles. Criteria finders match by bundle, by
 * catalog or by both. Two HQL queries select a catalog's links by date: one returns the links in
 * effect on a date, the other those starting exactly on it and not removed.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.Catalog;
import com.galvedex.model.CatalogProductBundle;
import com.galvedex.model.ProductBundle;
import com.galvedex.persistence.CatalogProductBundleDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * The implementation of the catalog / product bundle DAO.
 */
@Repository("catalogBundleMapDAO" )
public class CatalogProductBundleDAOImpl extends GenericHibernateDAO<CatalogProductBundle> implements CatalogProductBundleDAO {
    /**
     * Only this finder leaves out soft-deleted links; findAllByCatalog uses plain findByCriteria
     * with the same SearchParams setup.
     */
    @Override
    public List<CatalogProductBundle> findAllByBundle(final ProductBundle pb)  {
        SearchParams params = new SearchParams();
        params.setMaxResults(0);
    	Map<String, Object> conditions = new HashMap<String, Object>();
        conditions.put("productBundle", pb);
        return findByCriteriaExcludingSoftDeleted(params, conditions);
    }
    
    @Override
    public List<CatalogProductBundle> findAllByCatalog(final Catalog catalog) {
        SearchParams params = new SearchParams();
        params.setMaxResults(0);
    	Map<String, Object> conditions = new HashMap<String, Object>();
        conditions.put("catalog", catalog);
        return findByCriteria(params, conditions);
    }
    
    @Override
    public CatalogProductBundle findByBundleAndCatalog(final Catalog catalog, final ProductBundle bundle) {
    	// Catalog and bundle share one map, so the lookup targets the link between that one pair.
    	Map<String, Object> conditions = new HashMap<String, Object>();
        conditions.put("productBundle", bundle);
        conditions.put("catalog", catalog);
        return findDistinctByCriteria(conditions);
    }
    
    @Override
    public List<CatalogProductBundle> findAllByCatalogAndDate(final Catalog catalog, final Date date) {
    	Map<String, Object> parameters = new HashMap<String, Object>();
    	parameters.put("catalog", catalog);	
    	parameters.put("date", date);
        StringBuffer query = new StringBuffer();
        // Take startDate day 1 and removed day 10. A query for day 10 returns the link because the
        // removal bound is inclusive, but day 11 or day 0 do not. A link with no removed value
        // stays in from its start onward.
        query.append(" FROM CatalogProductBundle cpb WHERE (cpb.catalog = :catalog) ");
        // started on or before the date and not removed before it
        query.append(" AND cpb.startDate <= :date AND (cpb.removed is null or cpb.removed >= :date )"); 
    	return findByQuery(query.toString(), parameters, null);
    }    

    @SuppressWarnings("unchecked")
    @Override
    public List<CatalogProductBundle> findAllByCatalogAndStartDate(
    		final Catalog catalog, final Date date) {
    	Map<String, Object> parameters = new HashMap<String, Object>();
    	parameters.put("catalog", catalog);	
    	parameters.put("date", date);
        StringBuffer query = new StringBuffer();
        query.append(" FROM CatalogProductBundle cpb WHERE (cpb.catalog = :catalog) ");
        // The start date must equal the given date exactly, so a link that started a day earlier
        // is left out even while active.
        query.append(" AND cpb.startDate = :date ");
        // Any removed link is left out, whatever its removal date.
        query.append(" AND cpb.removed is null ");
    	return findByQuery(query.toString(), parameters, null);
    }

}
