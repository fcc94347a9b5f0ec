/*
 * Finds the SubscriptionHandle for a resource handle within a service instance. An active handle
 * is preferred, and the most recently deactivated handle is the fallback.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.SubscriptionHandle;
import com.galvedex.persistence.SubscriptionHandleDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("subscriptionHandleDAO")
public class SubscriptionHandleDAOImpl extends GenericHibernateDAO<SubscriptionHandle> implements SubscriptionHandleDAO {

	@Override
	public SubscriptionHandle findByParam(String resourceHandle, String serviceInstanceUuid, String resourceTypeName) {
		Map<String, Object> conditions = getConditionsTemplate();
		SubscriptionHandle subscriptionHandle = null;
		conditions.put("resourceHandle", resourceHandle);
		conditions.put("serviceInstanceUuid", serviceInstanceUuid);
		conditions.put("active", true);
		// With a null resourceTypeName, the resource type does not filter in either the active
		// lookup or the fallback, because both use this same map.
		if(resourceTypeName!=null){
			conditions.put("resourceTypeName", resourceTypeName);
		}
		subscriptionHandle =  findDistinctByCriteria(conditions);
		if(subscriptionHandle==null){
			// fall back to the most recently deactivated handle
			conditions.remove("active");
			SearchParams searchParams = new SearchParams();
			searchParams.setOrderBy("deactivatedAt", SearchParams.Order.DESC);
			List<SubscriptionHandle> subscriptionHandles = findByCriteria(searchParams, conditions);
			if( subscriptionHandles!= null && subscriptionHandles.size() > 0){
				subscriptionHandle = subscriptionHandles.get(0);
			}
		}
		return subscriptionHandle;
	}

}
