/*
 * Records one device fraud check: the account name and session id it ran for, and when the call
 * was made.
 */
package com.galvedex.model;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A record of one device fraud check: the account and session it was made for and when.
 */
@Entity
@Table(name = "device_fraud_detection_audits")
public class DeviceFraudDetectionAudit extends EntityBase {

	private static final long serialVersionUID = 1L;

	/**
	 * A plain string rather than a link to an account entity, so the record still reads after the
	 * account changes.
	 */
	private String accountName;

	private String sessionId;

	/**
	 * It has no default, unlike the creation dates of other entities, so it stays null unless the
	 * caller sets it.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date callDate;

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public Date getCallDate() {
		return callDate;
	}

	public void setCallDate(Date callDate) {
		this.callDate = callDate;
	}
}
