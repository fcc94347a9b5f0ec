package com.galvedex.model;

import java.util.Set;

import org.springframework.context.ApplicationEvent;

/**
 * Carries the audit log entries gathered during one flush from the audit interceptor to the
 * listener that stores them.
 */
public class AuditLogEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	private final Set<AuditLog> auditLog;

	public AuditLogEvent(Object source, Set<AuditLog> auditLog) {
		super(source);
		// Keeps the caller's set itself, so changes made to it after publishing are seen by the
		// listener.
		this.auditLog = auditLog;
	}

	public Set<AuditLog> getAuditLog() {
		return auditLog;
	}
}
