/*
 * Maps a record of a sent mail to the sent_emails table, with its addresses, subject, body and
 * send time. The column lengths cap each field as stored.
 */
package com.galvedex.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A copy of a mail the portal sent: its addresses (CC and BCC as ';'-separated lists), subject,
 * text and when it was sent.
 */
@Entity
@Table(name = "sent_emails")
public class SentEmail extends EntityBase {

	private static final long serialVersionUID = 1L;

	private String fromAddress;

	/**
	 * Capped at 1024 characters, shorter than the 4000 allowed for CC and BCC.
	 */
	@Column(length = 1024)
	private String toAddress;

	/**
	 * Holds a ';'-separated list up to 4000 characters, so long recipient lists are kept whole.
	 */
	@Column(length = 4000)
	private String ccAddress;

	@Column(length = 4000)
	private String bccAddress;

	@Column(length = 1024)
	private String subject;

	/**
	 * Stored as a large object, so the mail body has no fixed column length.
	 */
	@Lob
	private String mailText;

	/**
	 * Set by the caller; there is no default here.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date sendDate;

	public String getFromAddress() {
		return fromAddress;
	}

	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	public String getToAddress() {
		return toAddress;
	}

	public void setToAddress(String toAddress) {
		this.toAddress = toAddress;
	}

	public String getCcAddress() {
		return ccAddress;
	}

	public void setCcAddress(String ccAddress) {
		this.ccAddress = ccAddress;
	}

	public String getBccAddress() {
		return bccAddress;
	}

	public void setBccAddress(String bccAddress) {
		this.bccAddress = bccAddress;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getMailText() {
		return mailText;
	}

	public void setMailText(String mailText) {
		this.mailText = mailText;
	}

	public Date getSendDate() {
		return sendDate;
	}

	public void setSendDate(Date sendDate) {
		this.sendDate = sendDate;
	}
}
