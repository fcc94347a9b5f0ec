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
	 * This overload returns a Collection, not a List; it takes several scopes, ordering and its
	 * direction, paging, and an optional name search q.
	 */
	Collection<Profile> listProfiles(Collection<SecurityContextScope.Scope> scopes,
			String orderBy, boolean ascending, int firstResult,
			int maxResults, String q);

}
