package com.galvedex.persistence;

import com.galvedex.model.AuditLog;
import com.galvedex.model.Auditable;
import com.galvedex.portal.config.SearchParams;

import java.util.List;

/**
 * The Interface AuditLogDAO.
 */
public interface AuditLogDAO extends GenericDAO<AuditLog> {

	/**
	 * Find by object.
	 * 
	 * @param object
	 *            the object
	 * @return the list
	 */
	public List<AuditLog> findByTypeId(Auditable object);

    /**
     * Find by object.
     * 
     * @param object the object
     * @param searchParams the searchParams- which support pagination + filter +order DB param  
     * @return List of Audits
     */
	public List<AuditLog> findByTypeId(Auditable object, SearchParams searchParams);
}
