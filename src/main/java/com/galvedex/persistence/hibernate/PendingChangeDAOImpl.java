/*
 * Looks up pending changes for a tenant, matched either on the date they changed state or on their
 * target date, and optionally on change type. Each lookup fills a conditions map from
 * getConditionsTemplate and hands it to findByCriteria. The overloads without SearchParams build
 * one that sorts newest createDate first, then delegate to the overload that takes it. A null date
 * does not drop the date filter; it becomes a check that the date column is unset.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.PendingChange;
import com.galvedex.model.Tenant;
import com.galvedex.persistence.PendingChangeDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("pendingChangeDAO")
public class PendingChangeDAOImpl extends GenericHibernateDAO<PendingChange> implements PendingChangeDAO {

	/* (non-Javadoc)
	 * @see com.galvedex.persistence.PendingChangeDAO#findAllByTenantAndApprovedDate(com.galvedex.model.Tenant, java.util.Date)
	 */
	public List<PendingChange> findAllByTenantAndApprovedDate(Tenant tenant,
			Date approvedDate) {

				// Default ordering for callers that give no SearchParams: the most recently
				// created changes come first.
				SearchParams params = new SearchParams();
				params.setOrderBy( "createDate", SearchParams.Order.DESC );
				return findAllByTenantAndApprovedDate(tenant, approvedDate, params);
	}
	/* (non-Javadoc)
	 * @see com.galvedex.persistence.PendingChangeDAO#findAllByTenantAndApprovedDate(com.galvedex.model.Tenant, java.util.Date, com.galvedex.portal.config.SearchParams)
	 */
	public List<PendingChange> findAllByTenantAndApprovedDate(Tenant tenant,
			Date approvedDate, SearchParams searchParams) {
		Map<String, Object> conditions = getConditionsTemplate();		
		conditions.put( "tenant", tenant );
		// A given date must match stateChangedAt. A null date is expressed through the "_isnull"
		// key suffix instead, so its map value is only a placeholder null.
		if(approvedDate!=null){		
			conditions.put( "stateChangedAt", approvedDate);
		} else{
			conditions.put("stateChangedAt_isnull", null);
		}
		return findByCriteria( searchParams, conditions);
	}


	/* (non-Javadoc)
	 * @see com.galvedex.persistence.PendingChangeDAO#findAllByTenantAndTargetDate(com.galvedex.model.Tenant, java.util.Date)
	 */
	public List<PendingChange> findAllByTenantAndTargetDate(Tenant tenant,
			Date targetDate) {
		Map<String, Object> conditions = getConditionsTemplate();		
		conditions.put( "tenant", tenant );
		// Same null handling as for stateChangedAt, applied to targetDate. This method takes no
		// SearchParams and always sorts by createDate descending.
		if(targetDate!=null){		
			conditions.put( "targetDate", targetDate);
		} else{
			conditions.put("targetDate_isnull", null);
		}
		SearchParams params = new SearchParams();
		params.setOrderBy("createDate", SearchParams.Order.DESC);
		return findByCriteria(params, conditions);
	}


	 
	/* (non-Javadoc)
	 * @see com.galvedex.persistence.PendingChangeDAO#findAllByTenantAndApprovedDate(com.galvedex.model.Tenant, java.util.Date, com.galvedex.model.PendingChange.ChangeType)
	 */
	public List<PendingChange> findAllByTenantAndApprovedDate(Tenant tenant,
			Date approvedDate, PendingChange.ChangeType changeType) {
		SearchParams params = new SearchParams();
		params.setOrderBy( "createDate", SearchParams.Order.DESC );
		return findAllByTenantAndApprovedDate(tenant, approvedDate, changeType, params);
	}
		public List<PendingChange> findAllByTenantAndApprovedDate(Tenant tenant,
				Date approvedDate, PendingChange.ChangeType changeType,SearchParams searchParams) {
				Map<String, Object> conditions = getConditionsTemplate();		
				conditions.put( "tenant", tenant );
				// changeType is added as it stands, so it narrows the tenant and date match
				// further.
				conditions.put("changeType", changeType);
				if(approvedDate!=null){		
					conditions.put( "stateChangedAt", approvedDate);
				} else{
					conditions.put("stateChangedAt_isnull", null);
				}
				return findByCriteria(searchParams, conditions);
				 

		}

	

}
