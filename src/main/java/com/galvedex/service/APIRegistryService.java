/*
 * Declares registration of service instances by UUID and lookup of API handles by hash or by name
 * within a service instance. Spring Security annotations require a configuration role to register
 * and a user role to look up by name.
 */
package com.galvedex.service;

import com.galvedex.model.APIHandle;
import com.galvedex.model.ServiceInstance;

import org.springframework.security.access.prepost.PreAuthorize;

public interface APIRegistryService {
	@PreAuthorize("hasAnyRole('ROLE_CONFIGURATION_CRUD')")
	public void register(String serviceInstanceUUID, boolean add);

	/**
	 * Unlike the other methods here, it carries no role check, so a handle can be resolved from
	 * its hash string without ROLE_USER.
	 */
	public APIHandle getAPIHandleByHandle(String hash);
	
	@PreAuthorize("hasAnyRole('ROLE_USER')")
	public APIHandle getAPIHandleByName(String name, String serviceInstanceUUID);

	/**
	 * This overload takes the ServiceInstance object instead of its UUID string and needs the same
	 * role.
	 */
	@PreAuthorize("hasAnyRole('ROLE_USER')")
	public APIHandle getAPIHandleByName(String name, ServiceInstance serviceInstance);

}
