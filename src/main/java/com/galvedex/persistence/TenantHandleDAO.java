package com.galvedex.persistence;

import com.galvedex.model.TenantHandle;

public interface TenantHandleDAO extends GenericDAO<TenantHandle> {

	/**
	 * Handle lookups take a discriminator as well as the handle or tenant id.
	 */
	public TenantHandle findByHandle(String tenantHandle, String discriminator);
	
	public TenantHandle findByTenantId(String tenantId, String discriminator);

}
