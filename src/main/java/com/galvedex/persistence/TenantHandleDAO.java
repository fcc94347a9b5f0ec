package com.galvedex.persistence;

import com.galvedex.model.TenantHandle;

public interface TenantHandleDAO extends GenericDAO<TenantHandle> {

	/**
	 * Handle lookups take the service instance uuid as well as the handle or tenant id.
	 */
	public TenantHandle findByHandle(String tenantHandle, String serviceInstanceUUID);
	
	public TenantHandle findByTenantId(String tenantId, String serviceInstanceUUID);

}
