package com.galvedex.persistence;

import com.galvedex.model.PendingChange;
import com.galvedex.model.Tenant;
import com.galvedex.portal.config.SearchParams;

import java.util.Date;
import java.util.List;

/**
 * Pending changes, looked up by tenant and either approved date or target date.
 */
public interface PendingChangeDAO extends GenericDAO<PendingChange> {

	/**
	 * Locate all changes for a particular <code>tenant</code> and
	 * <code>approvedDate</code>.
	 * 
	 * @param tenant
	 *            -- Tenant for which to find all approved changes.
	 * @param approvedDate
	 *            -- Approved date for which to find all changes.
	 * @return
	 */
	public List<PendingChange> findAllByTenantAndApprovedDate(Tenant tenant,
			Date approvedDate);
	
	/**
	 * Same lookup as above, with SearchParams added to limit or page the rows returned.
	 */
	public List<PendingChange> findAllByTenantAndApprovedDate(Tenant tenant,
			Date approvedDate, SearchParams searchParams);

	/**
	 * Locate all changes of a particular <code>changeType</code> for
	 * a particular <code>tenant</code> and <code>approvedDate</code>.
	 * 
	 * @param tenant
	 *            -- Tenant for which to find all approved changes.
	 * @param approvedDate
	 *            -- Approved date for which to find all changes.
	 * @param changeType
	 *            -- Change Type for which to find all changes
	 * @return
	 */
	public List<PendingChange> findAllByTenantAndApprovedDate(Tenant tenant,
			Date approvedDate, PendingChange.ChangeType changeType);
	
	/**
	 * Same lookup filtered by change type, with SearchParams added to limit or page the rows.
	 */
	public List<PendingChange> findAllByTenantAndApprovedDate(Tenant tenant,
			Date approvedDate, PendingChange.ChangeType changeType, SearchParams searchParams);

	/**
	 * Locate all changes for a particular <code>tenant</code> and
	 * <code>targetDate</code>.
	 * 
	 * @param tenant
	 *            -- Tenant for which to find all approved changes.
	 * @param targetDate
	 *            -- Target date for which to find all changes.
	 * @return
	 */
	public List<PendingChange> findAllByTenantAndTargetDate(Tenant tenant,
			Date targetDate);

}
