package com.galvedex.model;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A record of a telephone verification; the code reads and writes it only through the generic DAO
 * operations, so it carries nothing beyond its id.
 */
@Entity
@Table(name = "phone_verification_audits")
public class PhoneVerificationAudit extends EntityBase {

	/**
	 * Any field added here becomes a column of phone_verification_audits.
	 */
	private static final long serialVersionUID = 1L;
}
