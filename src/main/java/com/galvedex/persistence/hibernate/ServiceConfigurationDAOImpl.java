/*
 * Collects ServiceConfiguration rows for a configurer's child configurers by running one criteria
 * query per child and joining the results into one list. The one-argument finder supplies a
 * default SearchParams and delegates to the two-argument finder, so both share the same loop.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.ServiceConfiguration;
import com.galvedex.model.ServiceConfigurer;
import com.galvedex.persistence.ServiceConfigurationDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Repository;

/*
 * The DAO implementation to get the service configurations
 */
@Repository("serviceConfigurationDAO")
public class ServiceConfigurationDAOImpl extends GenericHibernateDAO<ServiceConfiguration> implements
		ServiceConfigurationDAO {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.galvedex.persistence.ServiceConfigurationDAO#findByTargetTypeId
	 * (com.galvedex.model.ServiceConfigurer)
	 */
	@Override
	public List<ServiceConfiguration> findByTargetTypeId(
			ServiceConfigurer serviceConfigurer) {
		return findByTargetTypeId(serviceConfigurer, new SearchParams());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.galvedex.persistence.ServiceConfigurationDAO#findByTargetTypeId
	 * (com.galvedex.model.ServiceConfigurer, com.galvedex.portal.config.SearchParams)
	 */
	@Override
	public List<ServiceConfiguration> findByTargetTypeId(
			ServiceConfigurer serviceConfigurer, SearchParams searchParams) {
		List<ServiceConfiguration> returnList = new ArrayList<ServiceConfiguration>();

		// Iterates the children from getServiceConfigurers, not the configurer passed in; with no
		// children the empty ArrayList created above is returned. The same searchParams goes to
		// every per-child query.
		for (ServiceConfigurer targetServiceConfigurer : serviceConfigurer.getServiceConfigurers()) {
			Map<String, Object> conditions = getConditionsTemplate();
			conditions.put("serviceConfigurer", targetServiceConfigurer);

			// While nothing has been gathered, the query result replaces the accumulator; once a
			// result is non-empty it becomes the accumulator and later results are appended to
			// that same list object. An empty result leaves the list empty, so the next child's
			// result replaces it again.
			if (CollectionUtils.isEmpty(returnList)) {
				returnList = findByCriteria(searchParams, conditions);
			} else {
				returnList.addAll(findByCriteria(searchParams, conditions));
			}
		}

		return returnList;

	}

}
