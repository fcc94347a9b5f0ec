/*
 * Resolves a single Tenant by one of several identifiers: uuid, account id, billing id,
 * cloud-account user handle, domain id or numeric id. Every finder adds one condition to a fresh
 * template map and uses the soft-delete-excluding distinct lookup, so soft-deleted tenants are
 * never returned by these methods.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.Tenant;
import com.galvedex.model.UserHandle;
import com.galvedex.persistence.TenantDAO;

import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Implementation of tenant DAO
 */
@Repository("tenantDAO")
public class TenantDAOImpl extends GenericHibernateDAO<Tenant> implements TenantDAO {

    @Override
    public Tenant findByParam(String param) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("uuid", param);
        return findDistinctByCriteriaExcludingSoftDeleted(conditions);
    }

    @Override
    public Tenant findByAccountId(String accountId) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("accountId", accountId);
        return findDistinctByCriteriaExcludingSoftDeleted(conditions);
    }

    @Override
    public Tenant findByBillingId(String billingId) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("billingId", billingId);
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

    @Override
    public Tenant findByTenantId(String tenantId) {
        Map<String, Object> conditions = getConditionsTemplate();
        // The string is parsed into a Long before any query runs. A null or non-numeric tenantId
        // such as "12a" throws NumberFormatException, and "42" matches only the tenant whose id
        // equals 42.
        conditions.put("id_eq", new Long(tenantId));
        return findDistinctByCriteriaExcludingSoftDeleted(conditions);
    }
}
