package com.galvedex.persistence;

import com.galvedex.model.MediationRule;
import com.galvedex.model.Revision;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceUsageType;

import java.util.List;

/**
 * Mediation rules, filtered by usage type, service instance and revision.
 */
public interface MediationRuleDAO extends GenericDAO<MediationRule> {

	/**
	 * To load the list of mediation rules based on usage type, service instance
	 * and revision
	 * 
	 * @param serviceUsageType
	 * @param serviceInstance
	 * @param revision
	 * @return
	 */
	List<MediationRule> findAllMediationRules(ServiceUsageType serviceUsageType,
			ServiceInstance serviceInstance, Revision revision);
	/**
	 * The overload with no arguments returns every rule with none of those filters.
	 */
	List<MediationRule> findAllMediationRules();

}
