package com.galvedex.persistence.hibernate;

import com.galvedex.model.Authority;
import com.galvedex.model.SecurityContextScope;
import com.galvedex.model.Service;
import com.galvedex.persistence.AuthorityDAO;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * The implementation of the CRUD methods for the Authority object.
 */

@Repository("authorityScopeDAO")
public class AuthorityDAOImpl extends GenericHibernateDAO<Authority> implements AuthorityDAO {

	/**
	 * Find an authority by its name.
	 * 
	 * @param authority
	 *            The name of the authority to find.
	 * @return The authority specified by the name.
	 */
	@Override
	@Transactional
	public Authority findByAuthority(String authority) {
		// Authority names are expected to be unique, so a single result is requested.
		Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("authority", authority);
		return findDistinctByCriteria(conditions);
	}

	@Override
	@Transactional
	public List<Authority> findByScope(SecurityContextScope.Scope scope) {
		Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("scope", scope);
		return findByCriteria(null, conditions);
	}

	@Override
	public Collection<Authority> findByScopes(Collection<SecurityContextScope.Scope> scopes) {
		Map<String, Object> conditions = getConditionsTemplate();
		// The scopes are passed as an array for the "scope_in" condition. An empty collection
		// gives an empty array.
		conditions.put("scope_in", scopes.toArray());
		return findByCriteria(null, conditions);
	}

	@Override
	public List<Authority> findByService(Service service) {
		Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("cpbmService", service);
		return findByCriteria(null, conditions);
	}
}
