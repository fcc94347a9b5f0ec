package com.galvedex.persistence;

import com.galvedex.model.DeviceFraudDetectionAudit;

public interface DeviceFraudDetectionAuditDAO extends GenericDAO<DeviceFraudDetectionAudit> {
    /**
     * Returns the latest fraud-check audit entry for an IP address and check type.
     */
    public DeviceFraudDetectionAudit getLastLog(String ipAddress, String type);

}
