/*
 * Queries ServiceInstanceConfig rows for a service instance. getServiceInstanceConfiguration runs
 * an HQL query keyed by instance id, while the findByTargetTypeId overloads funnel into
 * findByTargetTypeIdAndName: the two-argument form supplies a default SearchParams, the
 * three-argument form passes a null name, and the last method builds the condition map and runs
 * the inherited criteria finder.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceInstanceConfig;
import com.galvedex.model.ServiceInstanceConfigurer;
import com.galvedex.persistence.ServiceInstanceConfigurationDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * ServiceInstanceConfiguration Provides the details about a resource configuration.
 */
@Repository("ServiceInstanceConfigurationDAO")
public class ServiceInstanceConfigurationDAOImpl extends GenericHibernateDAO<ServiceInstanceConfig>
		implements ServiceInstanceConfigurationDAO {

	@Override
	/**
	 * Returns all the configurations for a  particular instance
	 */
	@Transactional
	public List<ServiceInstanceConfig> getServiceInstanceConfiguration(Long serviceInstanceID) {

		// Ids of zero and up are queried; -1 or any lower value yields a new empty list without a
		// query.
		if (serviceInstanceID > -1L) {
			Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("serviceInstanceID", serviceInstanceID);			
			return findByQuery(
					"from ServiceInstanceConfig where serviceInstance.id=:serviceInstanceID",
					parameters, null);
		}
		return new ArrayList<ServiceInstanceConfig>();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.galvedex.persistence.ServiceInstanceConfigurationDAO#findByTargetTypeId(com.galvedex.model.
	 * ServiceInstanceConfigurer,
	 * com.galvedex.model.ServiceInstance)
	 */
	@Override
	public List<ServiceInstanceConfig> findByTargetTypeId(
			ServiceInstanceConfigurer serviceConfigurer, ServiceInstance instance) {
		return findByTargetTypeId(serviceConfigurer, instance, new SearchParams());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.galvedex.persistence.ServiceInstanceConfigurationDAO#findByTargetTypeId(com.galvedex.model.
	 * ServiceInstanceConfigurer, com.galvedex.model.ServiceInstance,
	 * com.galvedex.portal.config.SearchParams)
	 */
	@Override
	public List<ServiceInstanceConfig> findByTargetTypeId(
			ServiceInstanceConfigurer serviceConfigurer, ServiceInstance instance,
			SearchParams searchParams) {
		// Passing null as the name makes the name condition drop out, because isNotBlank is false
		// for null.
		return findByTargetTypeIdAndName(null, serviceConfigurer, instance, searchParams);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.galvedex.persistence.ServiceInstanceConfigurationDAO#findByTargetTypeIdAndName(java.lang.String
	 * , com.galvedex.model.ServiceInstanceConfigurer, com.galvedex.model.ServiceInstance,
	 * com.galvedex.portal.config.SearchParams)
	 */
	@Override
	public List<ServiceInstanceConfig> findByTargetTypeIdAndName(String configName,
			ServiceInstanceConfigurer serviceInstanceConfigurer, ServiceInstance serviceInstance,
			SearchParams searchParams) {

		List<ServiceInstanceConfig> returnList = new ArrayList<ServiceInstanceConfig>();
		Map<String, Object> conditions = getConditionsTemplate();
		// A null, empty or whitespace-only name adds no name condition, so every configuration
		// name matches.
		if (StringUtils.isNotBlank(configName)) {
			conditions.put("name", configName);
		}
		// A null configurer likewise adds no condition, widening the search to all configurers of
		// the instance.
		if (serviceInstanceConfigurer != null) {
			conditions.put("serviceInstanceConfigurer", serviceInstanceConfigurer);
		}
		// The instance condition is put unconditionally, even when serviceInstance is null; how a
		// null value is matched is left to the inherited finder.
		conditions.put("serviceInstance", serviceInstance);

		returnList = findByCriteria(searchParams, conditions);

		return returnList;
	}

}
