/*
 * Reads ServiceInstance entities and their ids, uuids and counts, filtered by owning service, by
 * uuid, or by the service's category and type. Some methods build Hibernate Criteria directly with
 * projections, some use the inherited condition-map finder, and the rest run HQL through
 * findByQuery with a map of named parameters. Each method issues its own query and none depends on
 * another's results.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.Service;
import com.galvedex.model.ServiceInstance;
import com.galvedex.persistence.ServiceInstanceDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository("serviceInstanceDao")
public class ServiceInstanceDaoImpl extends GenericHibernateDAO<ServiceInstance> implements
		ServiceInstanceDao {

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.galvedex.persistence.ServiceInstanceDao#getServiceInstanceUUID(java.lang.Long)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<String> getServiceInstanceUUID(Long serviceId) {
		// Restricts on the id of the related service and projects distinct uuid values, so each
		// uuid is listed once.
		Criteria criteria = buildCriteria();
		criteria.add(Restrictions.eq("service.id", serviceId));
		criteria.setProjection(Projections.distinct(Projections.property("uuid")));

		return criteria.list();
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<ServiceInstance> getAllServiceInstance(Long serviceID) {
		Criteria criteria = buildCriteria();
		criteria.add(Restrictions.eq("service.id", serviceID));
		// DISTINCT_ROOT_ENTITY drops repeated ServiceInstance objects from the returned list, so
		// each instance appears once.
		criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		return criteria.list();
	}

	@Override
	public ServiceInstance getServiceInstance(String instanceUUID) {
		Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("uuid", instanceUUID);
		return findDistinctByCriteria(conditions);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Long getInstanceId(String serviceInstanceUuid) {
		Criteria criteria = buildCriteria();
		criteria.add(Restrictions.eq("uuid", serviceInstanceUuid));
		criteria.setProjection(Projections.distinct(Projections.property("id")));
		criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		List<Long> serviceInstanceIdList = criteria.list();
		// Returns the first id found, or null when no instance has that uuid.
		if (CollectionUtils.isNotEmpty(serviceInstanceIdList)) {
			return serviceInstanceIdList.get(0);
		}
		return null;
	}

	@Override
	public List<ServiceInstance> getAllServiceInstances() {
		return findByQuery("from ServiceInstance", null, null);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<ServiceInstance> getAllServiceInstances(String category, String type) {
		HashMap<String, Object> conditions = new HashMap<String, Object>();

		// The query is built piece by piece so each filter is added only for a non-blank argument,
		// with WHERE before the first filter and AND before the second. For example, category x
		// with a blank type gives from ServiceInstance  WHERE  service.category = :category and
		// binds only category; both blank gives the unfiltered query with an empty parameter map.
		StringBuilder query = new StringBuilder("from ServiceInstance ");
		boolean addedWhere = false;

		if (StringUtils.isNotBlank(category)) {
			query.append(" WHERE ");
			addedWhere = true;
			query.append(" service.category = :category");
			conditions.put("category", category);
		}
		if (StringUtils.isNotBlank(type)) {
			if (addedWhere) {
				query.append(" AND ");
			} else {
				query.append(" WHERE ");
			}
			query.append(" service.type = :type");
			conditions.put("type", type);
		}
		return findByQuery(query.toString(), conditions, null);

	}

	@SuppressWarnings("unchecked")
	@Override
	public Long getServiceInstanceCount(Long serviceID) {
		HashMap<String, Object> condition = new HashMap<String, Object>();
		condition.put("serviceID", serviceID);
		List<ServiceInstance> instancelist = findByQuery(
				"from ServiceInstance where service.id=:serviceID", condition, null);
		// Counts by loading every matching instance and taking the list size, widened from int to
		// long.
		return (long) instancelist.size();
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<ServiceInstance> getServiceInstanceByType(String type) {
		HashMap<String, Object> condition = new HashMap<String, Object>();
		condition.put("type", type);
		// The subquery selects ids of services with the given type, so instances are matched
		// through their service's type.
		List<ServiceInstance> instanceList = findByQuery(
				"from ServiceInstance where service.id in (select id from Service where  type=:type)",
				condition, null);
		return instanceList;

	}

	@SuppressWarnings("unchecked")
	@Override
	public ServiceInstance getInstanceByUUID(String instanceUUID) {
		HashMap<String, Object> condition = new HashMap<String, Object>();
		condition.put("uuid", instanceUUID);
		List<ServiceInstance> instanceList = findByQuery("from ServiceInstance where uuid=:uuid",
				condition, null);
		// Null is returned for no match and also for more than one match; only a single row yields
		// an instance.
		if (instanceList != null && instanceList.size() == 1) {
			return instanceList.get(0);
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<ServiceInstance> getAllServiceInstances(Service service) {
		Map<String, Object> condition = new HashMap<String, Object>();
		// The service's id is read before querying, so the service argument must not be null.
		condition.put("serviceID", service.getId());
		List<ServiceInstance> instances = findByQuery(
				"from ServiceInstance where service.id=:serviceID", condition, null);
		return instances;
	}

}
