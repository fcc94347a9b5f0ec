/*
 * Reads Service entities in several ways: criteria projections for distinct uuids and categories,
 * the inherited condition-map finders for lookups by uuid, and HQL strings run through findByQuery
 * with named parameters for lookups by type, adapter reference, name and category. getServiceId
 * builds on getServiceByUuid; the other methods each issue their own query.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.Service;
import com.galvedex.persistence.ServiceDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository("serviceDAO")
public class ServiceDAOImpl extends GenericHibernateDAO<Service> implements ServiceDAO {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.galvedex.persistence.ServiceDAO#getServiceUuids()
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<String> getServiceUuids() {
		// Projecting onto distinct uuid values makes the list hold strings rather than Service
		// entities, which is why the raw list is returned under an unchecked suppression.
		Criteria criteria = buildCriteria();
		criteria.setProjection(Projections.distinct(Projections.property("uuid")));

		return criteria.list();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.galvedex.persistence.ServiceDAO#getServiceId(java.lang.String)
	 */
	@Override
	public Long getServiceId(String ServiceUUID) {
		// Null when no service is found for the uuid; otherwise the found entity's id.
		Service service = getServiceByUuid(ServiceUUID);
		if (service != null) {
			return service.getId();
		}
		return null;
	}

	@Override
	public Service getServiceByUuid(String uuid) {
		Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("uuid", uuid);
		return findDistinctByCriteria(conditions);
	}

	@Override
	public List<Service> getAllServices() {
		return findByQuery("from Service", null, null);
	}

	@Override
	public Service getService(String serviceUuid) {
		Map<String, Object> conditions = new HashMap<String, Object>();
		conditions.put("id", serviceUuid);
		// The parameter is named id but is bound against the uuid property in the HQL.
		List<Service> serviceList = findByQuery("from Service where uuid = :id", conditions, null);
		// More than one match is logged as an error and treated like no match, so callers get null
		// for both zero and several services; only exactly one row is returned.
		if (serviceList.size() > 1) {
			log.error("There can only be one service  for a UUID howerver there are "
					+ serviceList.size() + " services mapped for " + serviceUuid
					+ " This is potential bug");
			return null;
		} else if (serviceList.size() == 1) {
			return serviceList.get(0);
		}
		return null;

	}

	@Override
	public List<Service> getServiceByType(String serviceType) {
		Map<String, Object> conditions = new HashMap<String, Object>();
		conditions.put("type", serviceType);
		// Results come back sorted by category ascending.
		return findByQuery("from Service where type=:type order by category asc", conditions, null);

	}

	@Override
	public List<Service> getServiceByAdapterReference(String adapterReference) {
		Map<String, Object> parameter = new HashMap<String, Object>();
		parameter.put("adapterRef", adapterReference);
		return findByQuery("from Service where adapterRef=:adapterRef",
				parameter, null);
	}

	@Override
	public List<Service> getServiceByServiceName(String serviceName) {
		Map<String, Object> parameter = new HashMap<String, Object>();
		parameter.put("serviceName", serviceName);
		return findByQuery("from Service where serviceName=:serviceName",
				parameter, null);
	}

	@Override
	public List<Service> getAllEnabledServices(String category) {
		Map<String, Object> parameter = new HashMap<String, Object>();
		parameter.put("category", category);
		// Only services in the category whose enabled flag is true are returned.
		return findByQuery("from Service where category=:category and enabled=true", parameter, null);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Service> getAllServicesByCategory(String category) {

		Map<String, Object> parameter = new HashMap<String, Object>();
		parameter.put("category", category);
		return findByQuery("from Service where category=:category", parameter, null);
	}

	@Override
	public List<String> getAllCategories(String type) {
		Criteria criteria = getCriteria();
		// Projects distinct category values so each category appears once; a null type leaves the
		// query unrestricted and lists categories of all types, while a non-null type keeps only
		// services of that type.
		criteria.setProjection(Projections.distinct(Projections.property("category")));
		if (type != null) {
			criteria.add(Restrictions.eq("type", type));
		}
		return (List<String>) criteria.list();
	}
}
