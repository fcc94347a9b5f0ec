/*
 * Fetches the ServiceConfigurationMetadata entries attached to a given Service by adding a service
 * condition to the inherited condition template and running the inherited criteria finder with
 * null search parameters.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.Service;
import com.galvedex.model.ServiceConfigurationMetadata;
import com.galvedex.persistence.ServiceConfigurationMetaDataDAO;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("serviceConfigurationMetaDataDAO")
public class ServiceConfigurationMetadataDaoImpl extends
		GenericHibernateDAO<ServiceConfigurationMetadata> implements ServiceConfigurationMetaDataDAO {

	@Override
	public List<ServiceConfigurationMetadata> getServiceConfigMetadata(Service service) {
		Map<String, Object> conditions = getConditionsTemplate();
		// The Service object itself is the condition value, matched against the entity's service
		// property.
		conditions.put("service", service);
		return findByCriteria(null, conditions);
	}
}
