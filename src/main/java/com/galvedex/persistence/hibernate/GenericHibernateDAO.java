/*
 * Provides the generic Hibernate data-access base that the entity DAOs extend, with the entity
 * class read from the subclass's type argument. Most lookups go through buildCriteria, which turns
 * a map of property keys, each optionally suffixed with an operator such as _gt or _in, into
 * restrictions joined by AND, and then applies SearchParams ordering and paging. Entities
 * annotated with SoftDelete are read through variants that add a removed IS NULL condition. The
 * HQL and SQL helpers bind named parameters from a map. All work runs on the session factory's
 * current session, so a session must be bound to the context before any call.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.EntityBase;
import com.galvedex.model.SoftDelete;
import com.galvedex.persistence.GenericDAO;
import com.galvedex.portal.config.SearchParams;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.LockMode;
import org.hibernate.ObjectNotFoundException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Required;

public abstract class GenericHibernateDAO<T extends EntityBase> implements GenericDAO<T> {

	protected final Logger log = Logger.getLogger("com.galvedex.persistence");
	private SessionFactory sessionFactory;
	// for query
	private enum Operation {
		/**
		 * Each name matches a key suffix after the last underscore. Enum valueOf is
		 * case-sensitive, so only these lowercase spellings select an operator.
		 */
		eq, ne, gt, lt, ge, le, in, like, ilike, isnotnull, isnull, between
	}

	/**
	 * Reads T from the type argument of the runtime class's direct superclass, so each concrete
	 * DAO must extend a parameterized superclass with the entity as its first argument. If the
	 * superclass is not parameterized, the cast throws ClassCastException during construction.
	 */
	private Class<T> persistentClass = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass())
	.getActualTypeArguments()[0];

	@Resource(name = "sessionFactory")
	@Required
	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	public final Class<T> getPersistentClass() {
		return persistentClass;
	}

	/**
	 * Parses the string ID. For soft-delete entities a missing or removed row yields null, while
	 * other entities throw ObjectNotFoundException when the row is absent.
	 */
	public T find(final String id) {
		try {
			if(isSoftDeletedEntity())
				return findDistinctByCriteriaExcludingSoftDeleted(id);
			return find(new Long(id), false);
		} catch (final NumberFormatException e) {
			// This also catches parse failures in the soft-delete path, so find("abc") reports
			// [abc] together with the entity class name.
			throw new NumberFormatException("[" + id + "] is not a valid ID for " + persistentClass.getName());
		}
	}

	/**
	 *
	 * @return true if persistent class is {@link SoftDelete} entity, otherwise false.
	 */
	public boolean isSoftDeletedEntity()
	{
		Class<?> aClass = getPersistentClass();
		Annotation annotation = aClass.getAnnotation(SoftDelete.class);
		// getAnnotation gives null when the class lacks SoftDelete, and instanceof is false for
		// null.
		if(annotation instanceof SoftDelete)
			return true;
		else
			return false;
	}

	/**
	 * This method will return the Entity object, if it's found.
	 * In strict rules it should excluded entities whose removed value is 1
	 */
	public T findDistinctByCriteriaExcludingSoftDeleted(final String id)
	{
		final Map<String, Object> conditions = getConditionsTemplate();
		// setCondition turns the id_eq and removed_isnull keys into id = ? and removed IS NULL.
		// The isnull operator ignores the null value.
		conditions.put("id_eq", new Long(id));
		conditions.put("removed_isnull", null);
		final Criteria criteria = buildCriteria(conditions);
		// Unlike findDistinctByCriteria, this lookup turns on the query cache. uniqueResult gives
		// null when the row is absent or removed.
		return (T) criteria.setCacheable(true).uniqueResult();
	}

	/**
	 * This method will return the Entity object, if it's found.
	 * In strict rules it should excluded entities whose removed value is 1
	 */
	public T findDistinctByCriteriaExcludingSoftDeleted(final Long id)
	{
		final Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("id_eq", id);
		conditions.put("removed_isnull", null);
		final Criteria criteria = buildCriteria(conditions);
		return (T) criteria.setCacheable(true).uniqueResult();
	}

	public T find(final Long id) {
		if(isSoftDeletedEntity())
			return findDistinctByCriteriaExcludingSoftDeleted(id);
		return find(id, false);
	}

	public T find(final Long id, final boolean lock) {
		T entity;
		// LockMode.UPGRADE requests a pessimistic row lock that is held until the transaction
		// ends.
		if (lock)
			entity = (T) getSession().get(getPersistentClass(), id, LockMode.UPGRADE);
		else
			entity = (T) getSession().get(getPersistentClass(), id);

		// Session.get returns null for a missing row. Here that becomes ObjectNotFoundException,
		// so this method never returns null.
		if (entity == null)
			throw new ObjectNotFoundException(getPersistentClass(), "Object not found, invalid id: " + id);

		return entity;
	}

	public List<T> findAll(final SearchParams params) {
		// With no conditions, every row of the entity is returned, ordered and paged by params.
		return buildCriteria(null, params).list();
	}

	public T findDistinctByCriteria(Map<String, Object> conditions) {
		final Criteria criteria = buildCriteria(conditions);
		// Returns null when nothing matches and throws NonUniqueResultException when more than one
		// row matches.
		return (T) criteria.setCacheable(false).uniqueResult();
	}

	/**
	 * findDistinctByCriteria method variant for soft delete persistent classes.
	 */
	public T findDistinctByCriteriaExcludingSoftDeleted(Map<String, Object> conditions)
	{
		// This puts a key into the caller's map, so the removed_isnull entry stays in that map
		// after the call.
		conditions.put("removed_isnull", null);
		final Criteria criteria = buildCriteria(conditions);
		return (T) criteria.setCacheable(false).uniqueResult();
	}

	public List<T> findByCriteria(SearchParams params, Map<String, Object> conditions)
	{
		final Criteria criteria = buildCriteria(conditions, params);
		return criteria.list();
	}

	/**
	 * findByCriteria method variant for soft delete persistent classes.
	 */
	public List<T> findByCriteriaExcludingSoftDeleted(SearchParams params, Map<String, Object> conditions)
	{
		// As in the single-result variant, the caller's map keeps the added removed_isnull entry.
		conditions.put("removed_isnull", null);
		final Criteria criteria = buildCriteria(conditions, params);
		return criteria.list();
	}

	public List<T> findAll(final SearchParams params, final Long[] ids) {
		final Criteria criteria = getSession().createCriteria(getPersistentClass());
		initializeParams(params, criteria);
		// Restricts the results to the given IDs with an IN test, which needs a Long[] array;
		// params supplies order and paging exactly as in buildCriteria.
		criteria.add(getRestriction(Operation.in, "id", ids));
		return criteria.list();
	}

	private Query findObjectsByQuery(String query, Map<String, Object> parameters, SearchParams params)
	{
		// The ordering is appended as text to the end of the HQL, so orderBy must be a valid
		// property path and the query must not already contain an order by clause.
		if (params!=null && params.getOrderBy()!=null && query !=null)
		{
			query += (" order by " + params.getOrderBy());
		}

		if (params!=null && params.getOrder()!=null&& params.getOrderBy()!=null && query !=null)
		{
			query += (" " + params.getOrder().toString());
		}

		final Query preparedQuery = getSession().createQuery(query);
		if (params != null) {
			// Unlike initializeParams, this applies start even when maxResults is 0 or less; for
			// example, start 20 with maxResults 0 skips 20 rows and sets no cap.
			if (params.getMaxResults() > 0) {
				preparedQuery.setMaxResults(params.getMaxResults());
			}
			preparedQuery.setFirstResult(params.getStart());
		}
		if (parameters != null) {
			for (Map.Entry<String, Object> entry : parameters.entrySet()) {
				// Collections bind through setParameterList so that a named parameter can expand
				// into an IN list; every other value binds as a single value.
				if (entry.getValue() instanceof Collection) {
					Collection<?> values = (Collection<?>)entry.getValue();
					preparedQuery.setParameterList(entry.getKey(), values);
				} else {
					preparedQuery.setParameter(entry.getKey(), entry.getValue());
				}
			}
		}

		return preparedQuery;
	}

	@SuppressWarnings("unchecked")
	public List<T> findByQuery(String query, Map<String, Object> parameters, SearchParams params)
	{
		return findObjectsByQuery(query, parameters, params).list();
	}

	public List<? extends Object> findGenericObjectsByQuery(String query, Map<String, Object> parameters, SearchParams params)
	{
		return findObjectsByQuery(query, parameters, params).list();
	}

	@SuppressWarnings("unchecked")
	public List<Object[]> findBySQLQuery(String query, Map<String, Object> parameters, SearchParams params)
	{
		// This runs native SQL. Rows come back as Object[] only when several columns are selected,
		// while a single selected column yields bare values.
		final Query preparedQuery = getSession().createSQLQuery(query);
		if (params != null) {
			if (params.getMaxResults() > 0) {
				preparedQuery.setMaxResults(params.getMaxResults());
			}
			preparedQuery.setFirstResult(params.getStart());
		}
		if (parameters != null) {
			for (Map.Entry<String, Object> entry : parameters.entrySet()) {
				if (entry.getValue() instanceof Collection) {
					preparedQuery.setParameterList(entry.getKey(),(Collection<?>)entry.getValue());
				} else {
					preparedQuery.setParameter(entry.getKey(), entry.getValue());
				}
			}
		}

		return preparedQuery.list();
	}

	public void deleteByQuery(String query, Map<String, Object> parameters) {
		final Query preparedQuery = getSession().createQuery(query);
		if (parameters != null) {
			for (Map.Entry<String, Object> entry : parameters.entrySet()) {
				preparedQuery.setParameter(entry.getKey(), entry.getValue());
			}
		}

		// executeUpdate runs the HQL bulk statement directly in the database, so entities already
		// loaded in the session are not updated.
		preparedQuery.executeUpdate();
	}

	public int count() {
		final Criteria criteria = getSession().createCriteria(getPersistentClass());
		// The rowCount projection yields one row holding the total, which is read here as an
		// Integer.
		criteria.setProjection(Projections.rowCount());
		return ((Integer)criteria.list().get(0)).intValue();
	}

	public T save(final T entity) {
		// saveOrUpdate inserts a transient entity or reattaches a detached one, and the SQL runs
		// at flush. The same instance is returned.
		getSession().saveOrUpdate(entity);
		return entity;
	}

	public Object save(Object entity){
		getSession().saveOrUpdate(entity);
		return entity;
	}

	public void delete(final T entity) {
		getSession().delete(entity);
	}

	@SuppressWarnings("unchecked")
	public T merge(final T entity) {
		// merge copies state onto the persistent instance and returns it; that instance may differ
		// from the argument.
		return (T) getSession().merge(entity);
	}

	@SuppressWarnings("unchecked")
	public T resurrect(final Long id) {
		// Loads the entity by ID, throwing ObjectNotFoundException when it is absent, then merges
		// the loaded instance.
		return (T) getSession().merge(find(id, false));
	}

	public void refresh(final T entity) {
		getSession().refresh(entity);
	}

	public void flush() {
		getSession().flush();
	}

	public void clear() {
		getSession().clear();
	}

	protected Session getSession() {
		// getCurrentSession needs a session bound to the current context, usually by an active
		// transaction.
		return sessionFactory.getCurrentSession();
	}

	private Criteria buildCriteria(Map<String, Object> conditions) {
		return buildCriteria(conditions, null);
	}

	protected Criteria buildCriteria(Map<String, Object> conditions, SearchParams params) {
		return buildCriteria(conditions, params, getPersistentClass());
	}

	protected Criteria buildCriteria() {
		return buildCriteria(null, null, getPersistentClass());
	}

	/**
	 * The clazz parameter lets subclasses query an entity other than T. Ordering and paging are
	 * applied first, then each map entry adds one restriction, and Criteria joins all of them with
	 * AND.
	 */
	protected Criteria buildCriteria(Map<String, Object> conditions, SearchParams params, Class<?> clazz) {
		final Criteria criteria = getSession().createCriteria(clazz);
		initializeParams(params, criteria);
		if (conditions != null && conditions.size() > 0) {
			for (Map.Entry<String, Object> entry : conditions.entrySet()) {
				setCondition(criteria, entry.getKey(), entry.getValue());
			}
		}
		return criteria;
	}

	/**
	 * Returns a bare criteria with no ordering, paging or conditions, for callers that add their
	 * own.
	 */
	public Criteria getCriteria() {
		return getSession().createCriteria(getPersistentClass());
	}

	public Criteria getCriteria(SearchParams params) {
		Criteria crit = getSession().createCriteria(getPersistentClass());
		initializeParams(params, crit);
		return crit;
	}

	/**
	 * Splits an optional operator off the key; for example, id_in becomes property id with
	 * operator in, while service_name keeps the whole key with eq because name is not an operator.
	 */
	private void setCondition(Criteria criteria, String column, Object value) {
		Operation op = Operation.eq;

        // We lookup the last index of _ so that keys in the from of
        // tenant.customName_gt work.
        int lastIndexOfUnderScore = column.lastIndexOf("_");

        if (lastIndexOfUnderScore != -1) {
            String columnValue = column.substring(0, lastIndexOfUnderScore);
            String operatorValue = column.substring(lastIndexOfUnderScore+1);

            try {
                // A property whose name itself ends in an operator word, such as check_in, is
                // always split, so it is queried as property check with IN.
                op = Operation.valueOf(operatorValue);
                column = columnValue;
            } catch (IllegalArgumentException ex) {
                // If the underscore is not followed by some valid operation, we assume that
                // the underscore is part of the column name and hence we just use 'eq' as
                // the default operator
                op = Operation.eq;
            }
        }

		criteria.add(getRestriction(op, column, value));
	}

	private Criterion getRestriction(Operation op, String column, Object value) {
		switch (op) {
		case ne:
			return Restrictions.ne(column, value);
		case gt:
			return Restrictions.gt(column, value);
		case lt:
			return Restrictions.lt(column, value);
		case ge:
			return Restrictions.ge(column, value);
		case le:
			return Restrictions.le(column, value);
		case in:
			// Both in and between expect an Object[] value, and any other type throws
			// ClassCastException.
			return Restrictions.in(column, (Object[]) value);
		case like:
			return Restrictions.like(column, value);
		case ilike:
			return Restrictions.ilike(column, value);
		case isnotnull:
			// The isnull and isnotnull operators ignore the value.
			return Restrictions.isNotNull(column);
		case isnull:
			return Restrictions.isNull(column);
		case between:
			Object[] range = (Object[]) value;
			// A range must hold exactly two bounds, and both are inclusive; for example, {10, 20}
			// matches values from 10 to 20.
			if (range.length != 2) {
				throw new IllegalArgumentException("Invalid values for a between restriction");
			}
			return Restrictions.between(column, range[0], range[1]);
		case eq:
		default:
			return Restrictions.eq(column, value);
		}
	}

	private void initializeParams(SearchParams params, Criteria criteria) {
		if (params != null) {
			// Any order that is not ASC sorts descending, so the default order is DESC. A null
			// order also sorts descending, and no order is added without a sort property.
			if (params.getOrderBy() != null) {
				if (params.getOrder() == null)
					criteria.addOrder(Order.desc(params.getOrderBy()));
				else switch (params.getOrder()) {
				case ASC:
				{
					criteria.addOrder(Order.asc(params.getOrderBy()));
					break;
				}
				case DESC:
				default:
					criteria.addOrder(Order.desc(params.getOrderBy()));
					break;
				}
			}

			// Paging is applied only when maxResults is positive, so start is ignored when
			// maxResults is 0.
			if (params.getMaxResults() > 0) {
				criteria.setFirstResult(params.getStart());
				criteria.setMaxResults(params.getMaxResults());
			}
		}
	}

	/**
	 * Returns a new mutable map on each call, so conditions added by one caller never reach
	 * another.
	 */
	protected Map<String, Object> getConditionsTemplate() {
		return new HashMap<String, Object>();
	}

    public long findCountByQuery(String query, Map<String, Object> parameters) {
        final Query preparedQuery = getSession().createQuery(query);
        if (parameters != null) {
            for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                preparedQuery.setParameter(entry.getKey(), entry.getValue());
            }
        }

        // iterate() runs the query and next() takes the first value, so the query must select a
        // single count expression. An empty result throws NoSuchElementException.
        return (Long)preparedQuery.iterate().next();
    }

    /* It returns true, when the data exists for give sql query statement */
    @Override
    public boolean isDataExistsByQuery(String query, Map<String, Object> parameters)
    {
        final Query preparedQuery = getSession().createSQLQuery(query);
        if (parameters != null) {
            for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                preparedQuery.setParameter(entry.getKey(), entry.getValue());
            }
        }
        // Returns true when the native query returns at least one row.
        if(preparedQuery.list()!=null && preparedQuery.list().size()>0)
            return true;
        else
            return false;
    }
}
