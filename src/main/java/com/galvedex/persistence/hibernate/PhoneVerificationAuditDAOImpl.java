/*
 * Exposes PhoneVerificationAudit persistence as the Spring repository bean
 * phoneVerificationAuditDAO, adding nothing to the inherited GenericHibernateDAO operations.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.PhoneVerificationAudit;
import com.galvedex.persistence.PhoneVerificationAuditDAO;

import org.springframework.stereotype.Repository;

@Repository("phoneVerificationAuditDAO")
public class PhoneVerificationAuditDAOImpl extends GenericHibernateDAO<PhoneVerificationAudit> implements PhoneVerificationAuditDAO {

}
