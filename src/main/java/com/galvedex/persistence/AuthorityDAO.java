package com.galvedex.persistence;

import com.galvedex.model.Authority;
import com.galvedex.model.SecurityContextScope;
import com.galvedex.model.Service;

import java.util.Collection;
import java.util.List;

/**
 * The Interface AuthorityDAO.
 */
public interface AuthorityDAO extends GenericDAO<Authority> {

	/**
	 * Find by authority.
	 * 
	 * @param authority
	 *            the authority
	 * @return the authority
	 */
	public Authority findByAuthority(String authority);


	/**
	 * Find authorities by the scope
	 * @param scope
	 * @return
	 */
	public List<Authority> findByScope(SecurityContextScope.Scope scope);
	
	/**
	 * Returns authorities for any of the given scopes, which saves querying once per scope.
	 */
	public Collection<Authority> findByScopes(Collection<SecurityContextScope.Scope> scopes);

	/**
	 * Returns the authorities that the given service defines.
	 */
	public List<Authority> findByService(Service service);
	
	
}
