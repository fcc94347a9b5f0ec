/*
 * Declares lookup and saving of security authorities by name, scope, service or profile. Every
 * method needs ROLE_PROFILE_CRUD, so Spring method security refuses callers without that role
 * before any implementation code runs.
 */
package com.galvedex.service;

import com.galvedex.model.Authority;
import com.galvedex.model.Profile;
import com.galvedex.model.SecurityContextScope;
import com.galvedex.model.Service;

import java.util.Collection;
import java.util.List;

import org.springframework.security.access.prepost.PreAuthorize;

public interface AuthorityService {

	@PreAuthorize("hasRole('ROLE_PROFILE_CRUD')")
	public Authority findByAuthority(String name);

	@PreAuthorize("hasRole('ROLE_PROFILE_CRUD')")
	public List<Authority> findByScope(SecurityContextScope.Scope userTenantOrHostScope);

	@PreAuthorize("hasRole('ROLE_PROFILE_CRUD')")
	public List<Authority> findByService(Service service);

	@PreAuthorize("hasRole('ROLE_PROFILE_CRUD')")
	public Collection<Authority> getAllApplicableAuthorities(Profile profile);

	@PreAuthorize("hasRole('ROLE_PROFILE_CRUD')")
	public List<Authority> getAllAuthorities();

	@PreAuthorize("hasRole('ROLE_PROFILE_CRUD')")
	public Authority save(Authority authority);

	/**
	 * Has the same shape as findByAuthority: one name String in, one Authority out.
	 */
	@PreAuthorize("hasRole('ROLE_PROFILE_CRUD')")
	public Authority findAuthorityBy(String authorityName);

}
