/*
 * Adds nothing to the GenericDAO operations for PhoneVerificationAudit records.
 */
package com.galvedex.persistence;

import com.galvedex.model.PhoneVerificationAudit;

public interface PhoneVerificationAuditDAO extends GenericDAO<PhoneVerificationAudit> {

}
