package com.galvedex.persistence;

import com.galvedex.model.DeviceFraudDetectionAudit;

public interface DeviceFraudDetectionAuditDAO extends GenericDAO<DeviceFraudDetectionAudit> {
    /**
     * Returns the latest fraud-check audit entry for a session and account name.
     */
    public DeviceFraudDetectionAudit getLastLog(String session, String accountName);

}
