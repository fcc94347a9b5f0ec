/*
 * Finds a single Tenant by uuid, account id, user handle, domain id or numeric id. Each finder
 * builds a one-entry map on top of getConditionsTemplate and resolves it through
 * findDistinctByCriteriaExcludingSoftDeleted, so every lookup here takes that path.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.Tenant;
import com.galvedex.model.UserHandle;
import com.galvedex.persistence.TenantDAO;

import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("tenantDAO")
public class TenantDAOImpl extends GenericHibernateDAO<Tenant> implements TenantDAO {
	@Override
	public Tenant findByParam(String uuid) {
		Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("uuid", uuid);
		return findDistinctByCriteriaExcludingSoftDeleted(conditions);
	}

	@Override
	public Tenant findByAccountId(String accountId) {
		Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("accountId", accountId);
		return findDistinctByCriteriaExcludingSoftDeleted(conditions);
	}
	
	@Override
	public Tenant findByCloudAccount(UserHandle userHandle) {
		Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("userHandle", userHandle);
		return findDistinctByCriteriaExcludingSoftDeleted(conditions);
	}
	
	@Override
	public Tenant findByDomain(String domainId) {
		Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("domainId", domainId);
		return findDistinctByCriteriaExcludingSoftDeleted(conditions);
	}

	/**
	 * The id is parsed with new Long, so a null or non-numeric id throws NumberFormatException
	 * before any query runs; "42" matches the tenant whose id is 42.
	 */
	@Override
	public Tenant findByTenantId(String id) {
		Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("id_eq", new Long(id));
		return findDistinctByCriteriaExcludingSoftDeleted(conditions);
	}
}
