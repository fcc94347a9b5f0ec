package com.galvedex.model;

import java.util.Collection;

/**
 * An entity whose changes are written to the audit log. The log entry is kept under the target;
 * an object's audit trail is the logs of all its auditables.
 */
public interface Auditable {

	/**
	 * The object under whose audit trail this entity's changes are logged.
	 */
	Auditable getTarget();

	Collection<Auditable> getAuditables();
}
