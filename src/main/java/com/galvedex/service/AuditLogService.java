/*
 * Declares read-only audit log queries: by auditable entity, optionally paged, plus login counts
 * and the latest login entries per numeric user id.
 */
package com.galvedex.service;

import com.galvedex.model.AuditLog;
import com.galvedex.model.Auditable;

import java.util.List;

public interface AuditLogService {

	public List<AuditLog> getAuditLogsByTypeId(Auditable auditable);

	public List<AuditLog> getAuditLogsByTypeId(Auditable auditable, Integer firstResult, Integer maxResults);

	public int getLoginCount(Long userId);

	public List<AuditLog> getLatestLoginAuditLog(Long userId);

}
