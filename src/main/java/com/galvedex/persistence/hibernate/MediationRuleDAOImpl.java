/*
 * Loads mediation rules, either all of them or, for one service instance and usage type, each
 * product's rule at the latest revision not above a given one.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.MediationRule;
import com.galvedex.model.Revision;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceUsageType;
import com.galvedex.persistence.MediationRuleDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("mediationRuleDAO")
public class MediationRuleDAOImpl extends GenericHibernateDAO<MediationRule> implements MediationRuleDAO{

	public MediationRuleDAOImpl(){
	}
	
	@Override
	public List<MediationRule> findAllMediationRules(ServiceUsageType serviceUsageType, ServiceInstance serviceInstance, Revision revision) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		
		parameters.put("serviceUsageType", serviceUsageType);
		parameters.put("serviceInstance", serviceInstance);
		// Only the revision's ID is bound, so the revision argument must not be null.
		parameters.put("revisionId", revision.getId());
		
		
		StringBuffer query = new StringBuffer();
		
		// For each product, the subquery picks the highest revision ID at or below the requested
		// one, and the outer query returns the rules carrying that exact tuple. For example,
		// revisions 3, 5 and 8 with revisionId 6 select the rule at revision 5.
		query.append("FROM MediationRule mr where (mr.serviceInstance, mr.serviceUsageType, mr.product, mr.revision.id)");
		query.append(" in ") ;
		query.append(" (select serviceInstance, serviceUsageType, product, max(revision.id) from MediationRule WHERE ")
		.append(" serviceInstance =:serviceInstance AND ")
		.append(" serviceUsageType =:serviceUsageType and ")
		.append(" revision.id<=:revisionId group by serviceInstance, serviceUsageType, product)");
		
		return findByQuery(query.toString(), parameters, null);
	}

	@Override
	public List<MediationRule> findAllMediationRules() {
		// With no parameters and no paging, every rule row is loaded.
		return findByQuery("FROM MediationRule", null, null);
	}

}
