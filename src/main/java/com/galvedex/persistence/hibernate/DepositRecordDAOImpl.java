/*
 * Fetches the DepositRecord tied to a tenant through an equality condition on the tenant
 * association. It returns null when the tenant has none and throws when there are several.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.DepositRecord;
import com.galvedex.model.Tenant;
import com.galvedex.persistence.DepositRecordDAO;

import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("depositRecordDAO")
public class DepositRecordDAOImpl extends GenericHibernateDAO<DepositRecord> implements DepositRecordDAO {
    public DepositRecord findByTenant(Tenant tenant) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("tenant", tenant);
        return findDistinctByCriteria(conditions);
    }
}
