/*
 * Looks up security profiles by name or by scope, and lists them with optional sorting, paging,
 * name search and scope filtering. Each method fills a conditions map or query parameters and
 * delegates to the inherited finders.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.Profile;
import com.galvedex.model.SecurityContextScope;
import com.galvedex.persistence.ProfileDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository("profileDAO")
public class ProfileDAOImpl extends GenericHibernateDAO<Profile> implements ProfileDAO {
	
	/* (non-Javadoc)
	 * @see com.galvedex.persistence.ProfileDAO#findByName(java.lang.String)
	 */
	@Transactional
	public Profile findByName( String name )
	{
		Map<String, Object> conditions = getConditionsTemplate();	
        conditions.put( "name", name );        
        return findDistinctByCriteria( conditions );
	}
	
	 /* (non-Javadoc)
	 * @see com.galvedex.persistence.ProfileDAO#listProfiles(com.galvedex.model.SecurityContextScope.Scope)
	 */
    public List<Profile> listProfiles(SecurityContextScope.Scope scope) {
       String query = "from Profile where scope = :scope";
       Map<String, Object> params = getConditionsTemplate();
       params.put("scope", scope);
       // No SearchParams are passed, so this method requests no ordering or paging.
       return findByQuery(query, params, null);
		 
	}
    
    public Collection<Profile> listProfiles(Collection<SecurityContextScope.Scope> scopes, String orderBy,	boolean ascending, int page, int pageSize, String q) 
    {
		Map<String, Object> conditions = getConditionsTemplate();
		SearchParams params = new SearchParams();

		if ( StringUtils.isNotBlank(orderBy) ) {
		    params.setOrderBy(orderBy, ascending ? SearchParams.Order.ASC : SearchParams.Order.DESC);
		}

		// page is 1-based: page 3 with pageSize 20 starts at row 40 and returns up to 20 rows. A
		// page or pageSize of zero or less leaves paging off.
		if (page > 0 && pageSize > 0) {
	        params.setStart((page - 1) * pageSize);
	        params.setMaxResults(pageSize);
	    }
		
		if (StringUtils.isNotBlank(q)) {
	        // Wrapping q in % makes it a substring match anywhere in the name.
	        conditions.put("name_ilike", "%" + q + "%");
		}
		
		// A null or empty scope collection adds no scope filter at all, rather than matching
		// nothing.
		if (scopes != null && scopes.size()>0) {
            conditions.put("scope_in", scopes.toArray());
		}

		return findByCriteria( params, conditions );
	}
    
}
