/*
 * Reads a tenant's resource limits, either all of them or the single limit of one type. Both
 * methods start from the inherited conditions template and add the tenant, plus the type for a
 * single limit. They then use findByCriteria for a list or findDistinctByCriteria for one row.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.ResourceLimit;
import com.galvedex.model.Tenant;
import com.galvedex.persistence.ResourceLimitDAO;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("resourceLimitDAO")
public class ResourceLimitDAOImpl extends GenericHibernateDAO<ResourceLimit> implements ResourceLimitDAO {

	/* (non-Javadoc)
	 * @see com.galvedex.persistence.ResourceLimitDAO#findByTenant(com.galvedex.model.Tenant)
	 */
	public List<ResourceLimit> findByTenant( Tenant tenant )
	{        
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put( "tenant", tenant );        
        return findByCriteria( null, conditions );
	}

	/* (non-Javadoc)
	 * @see com.galvedex.persistence.ResourceLimitDAO#findByTenantAndType(com.galvedex.model.Tenant, java.lang.String)
	 */
	public ResourceLimit findByTenantAndType( Tenant tenant, String type )
	{        
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put( "tenant", tenant );
        // The tenant and type pair is used to pick out one limit, because the single-result finder
        // is called.
        conditions.put( "type", type );        
        return findDistinctByCriteria( conditions );
	}

	
}
