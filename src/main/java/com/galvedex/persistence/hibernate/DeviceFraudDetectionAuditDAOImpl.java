/*
 * Returns the newest fraud-detection audit entry recorded for one account within one session.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.DeviceFraudDetectionAudit;
import com.galvedex.persistence.DeviceFraudDetectionAuditDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

// DAO implementation for device fraud detection audit
@Repository("deviceFraudDetectionAuditDAO")
public class DeviceFraudDetectionAuditDAOImpl extends GenericHibernateDAO<DeviceFraudDetectionAudit> implements
        DeviceFraudDetectionAuditDAO {

    @Override
    public DeviceFraudDetectionAudit getLastLog(String session, String accountName)
    {
        SearchParams params = new SearchParams();
        // Sorting by callDate in descending order puts the latest call first, so element 0 is the
        // most recent entry.
        params.setOrderBy("callDate", SearchParams.Order.DESC);
        Map<String, Object> conditions = new HashMap<String, Object>();
        conditions.put("accountName", accountName);
        conditions.put("sessionId", session);
        List<DeviceFraudDetectionAudit> result = findByCriteria(params, conditions);
        // When no entry matches, the method throws IllegalArgumentException rather than returning
        // null, so callers must handle the exception.
        if (result != null && result.size() >= 1) {
            return result.get(0);
        } else {
            throw new java.lang.IllegalArgumentException();
        }
    }
}
