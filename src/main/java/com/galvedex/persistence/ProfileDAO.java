package com.galvedex.persistence;

import com.galvedex.model.Profile;
import com.galvedex.model.SecurityContextScope;

import java.util.Collection;
import java.util.List;

/**
 * Profiles, listed by security context scope.
 */
public interface ProfileDAO extends GenericDAO<Profile> {
	
	Profile findByName(String name);
	List<Profile> listProfiles(SecurityContextScope.Scope scope);
	/**
	 * This overload returns a Collection, not a List; it takes several scopes, an optional name
	 * filter and its case handling, and paging and ordering.
	 */
	Collection<Profile> listProfiles(Collection<SecurityContextScope.Scope> scopes,
			String nameFilter, boolean ignoreCase, int firstResult,
			int maxResults, String orderType);

}
