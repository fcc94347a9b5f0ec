/*
 * Looks up a usage marker by its instance and its tenant through the base class's generic criteria
 * lookup.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceInstanceUsageMarker;
import com.galvedex.model.Tenant;
import com.galvedex.persistence.ServiceInstanceUsageMarkerDAO;

import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("serviceInstanceUsageMarkerDAO")
public class ServiceInstanceUsageMarkerDAOImpl extends GenericHibernateDAO<ServiceInstanceUsageMarker> implements
		ServiceInstanceUsageMarkerDAO {

	@Override
	public ServiceInstanceUsageMarker find(ServiceInstance serviceInstance, Tenant tenant) {
		// The keys name the entity's properties serviceInstance and tenant, which the criteria
		// lookup filters on.
		Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("serviceInstance", serviceInstance);
		conditions.put("tenant", tenant);
		return findDistinctByCriteria(conditions);
	}
}
