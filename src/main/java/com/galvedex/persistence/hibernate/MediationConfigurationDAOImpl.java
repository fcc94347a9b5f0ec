/*
 * Reads mediation configuration values, either a global property looked up by name or a property
 * scoped to a tenant's source channel and account type. Each lookup expects at most one matching
 * row and throws when several match.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.AccountType;
import com.galvedex.model.Channel;
import com.galvedex.model.MediationConfiguration;
import com.galvedex.model.Tenant;
import com.galvedex.persistence.MediationConfigurationDAO;

import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("mediationConfigurationDAO")
public class MediationConfigurationDAOImpl extends GenericHibernateDAO<MediationConfiguration> implements
		MediationConfigurationDAO {

	public MediationConfigurationDAOImpl() {
	}

	@Override
	public MediationConfiguration getGlobalMediationPropertyByName(MediationConfiguration.MediationProperty name) {
		Map<String, Object> conditions = getConditionsTemplate();
		// This matches on the enum's toString, while the tenant lookup uses getName, so the stored
		// propertyName must agree with the form each path uses.
		conditions.put("propertyName", name.toString());
		return findDistinctByCriteria(conditions);
	}

	@Override
	public String getValueOfMediationPropertyForTenant(Tenant tenant, MediationConfiguration.MediationProperty property) {
		// use account type as well
		Channel channel = tenant.getSourceChannel();
		AccountType accountType = tenant.getAccountType();
		Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("propertyName", property.getName());
		conditions.put("channel", channel);
		// The account type is compared in its string form, and a tenant with no account type
		// throws NullPointerException here.
		conditions.put("accountType", accountType.toString());
		MediationConfiguration medConfig = findDistinctByCriteria(conditions);
		// When no row matches this property, channel and account type, the method returns null
		// rather than a default value.
		if (medConfig == null) return null;

		return medConfig.getPropertyValue();

	}

}
