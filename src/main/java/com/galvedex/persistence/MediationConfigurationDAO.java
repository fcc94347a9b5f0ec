/*
 * Reads mediation settings keyed by MediationProperty: globally as a whole entity, or per tenant
 * as a String value.
 */
package com.galvedex.persistence;

import com.galvedex.model.MediationConfiguration;
import com.galvedex.model.Tenant;

public interface MediationConfigurationDAO extends
		GenericDAO<MediationConfiguration> {

	MediationConfiguration getGlobalMediationPropertyByName(MediationConfiguration.MediationProperty configKey);

	String getValueOfMediationPropertyForTenant(Tenant tenant, MediationConfiguration.MediationProperty configKey);

}
