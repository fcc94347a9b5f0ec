/*
 * Reads and upserts per-tenant resource limits by delegating to ResourceLimitDAO, with each public
 * call running in a transaction. Saving first looks for an existing limit with the same tenant and
 * type, so this path never adds a second row for a pair that already has one.
 */
package com.galvedex.service.impl;

import com.galvedex.model.ResourceLimit;
import com.galvedex.model.Tenant;
import com.galvedex.persistence.ResourceLimitDAO;
import com.galvedex.service.ResourceLimitService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("resourceLimitService")
public class ResourceLimitServiceImpl implements ResourceLimitService {

	@Autowired
	private ResourceLimitDAO resourceLimitDAO;
	
	
	@Override
	@Transactional
	public List<ResourceLimit> getResourceLimits() {
		// Null is passed as the search parameters, so no paging or limit is applied to the result.
		return resourceLimitDAO.findAll(null);
	}
	
	@Override
	@Transactional
	public List<ResourceLimit> locateResourceLimitsByTenant(Tenant tenant) {
		return resourceLimitDAO.findByTenant(tenant);
	}
	
	@Override
	@Transactional
	public ResourceLimit getResourceLimitByTenantAndType(Tenant tenant,
			String type) {
		return resourceLimitDAO.findByTenantAndType(tenant,type);
	}	
	
	@Override
	@Transactional
	public void save(ResourceLimit resourceLimit) {
		// When a limit for this tenant and type exists, only its max is copied across and merged;
		// the argument's other fields are dropped and the argument object itself is not persisted.
		// Otherwise the argument is saved as a new row.
		ResourceLimit prevresourceLimit = getResourceLimitByTenantAndType(resourceLimit.getTenant(), resourceLimit.getType());
		if (prevresourceLimit != null){
			prevresourceLimit.setMax(resourceLimit.getMax());
			resourceLimitDAO.merge(prevresourceLimit);
		} else {
			resourceLimitDAO.save(resourceLimit);
		}
		
	}
}
