/*
 * Declares the shared data access operations that every entity DAO inherits, typed to one
 * EntityBase subclass E: lookup by uuid or id, searches driven by SearchParams and a parameter
 * map, query-based counts and deletes, and save, merge, refresh, flush and clear. Several lookups
 * have an ExcludingSoftDeleted twin.
 */
package com.galvedex.persistence;

import com.galvedex.model.EntityBase;
import com.galvedex.portal.config.SearchParams;

import java.util.List;
import java.util.Map;

public interface GenericDAO<E extends EntityBase> {
    public Class<E> getPersistentClass();

    public E find(String uuid);

    public E find(Long id);

    public E find(Long id, boolean objectExistanceValidation);

    public List<E> findAll(SearchParams searchParams);

    public List<E> findAll(SearchParams searchParams, Long[] excludeIds);

    public List<E> findByCriteria(SearchParams searchParams, Map<String, Object> paramMap);

    public List<E> findByQuery(String query, Map<String, Object> paramMap, SearchParams searchParams);

    public void deleteByQuery(String query, Map<String, Object> paramMap);

    public E findDistinctByCriteria(Map<String, Object> paramsMap);

    /**
     * count returns an int, while findCountByQuery returns a long.
     */
    public int count();

    public E save(E entity);

    public void delete(E entity);

    public E merge(E entity);

    public E resurrect(Long id);

    public void refresh(E entity);

    public void flush();

    public void clear();

    public long findCountByQuery(final String query, final Map<String, Object> paramMap);

    public E findDistinctByCriteriaExcludingSoftDeleted(String criteria);

    public List<E> findByCriteriaExcludingSoftDeleted(SearchParams searchParams, Map<String, Object> paramMap);

    public E findDistinctByCriteriaExcludingSoftDeleted(Map<String, Object> paramsMap);

    public E findDistinctByCriteriaExcludingSoftDeleted(Long id);

    public boolean isDataExistsByQuery(final String query, final Map<String, Object> paramMap);

    /**
     * Unlike the other finders, results come back as raw Object[] rows rather than entities of
     * type E.
     */
    public List<Object[]> findBySQLQuery(String sql, Map<String, Object> paramMap, SearchParams searchParams);
   

}
