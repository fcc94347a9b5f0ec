/*
 * Maps one row of user_alert_preferences through JPA: the owning user, the address, its alert
 * channel, a verified flag and audit fields. Every accessor only reads or writes its field, so
 * nothing here checks the address against the channel, stamps timestamps or bumps the version;
 * callers fill these in.
 */
package com.galvedex.model;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * An additional address at which a user wants its alerts, with whether the address is verified.
 */
@Entity
@Table(name = "user_alert_preferences")
public class UserAlertPreferences extends EntityBase {

	private static final long serialVersionUID = 1L;

	/** How the alerts reach the address: by e-mail, or by SMS to a number with country code. */
	public enum AlertType {
		EMAIL, SMS
	}

	/**
	 * Owning user, joined on user_id; with no cascade, the User must already be persisted when
	 * this row is saved.
	 */
	@ManyToOne
	@JoinColumn(name = "user_id")
	private User user;

	private String emailAddress;

	/**
	 * Stored by constant name, so renaming EMAIL or SMS would leave existing rows unreadable,
	 * while adding a constant is harmless.
	 */
	@Enumerated(EnumType.STRING)
	private AlertType alertType;

	private boolean emailVerified;

	private int version;

	/**
	 * Starts null, because nothing here stamps it; the same holds for updatedAt until its setter
	 * is called.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date createdAt;

	@ManyToOne
	@JoinColumn(name = "created_by")
	private User createdBy;

	@Temporal(TemporalType.TIMESTAMP)
	private Date updatedAt;

	@ManyToOne
	@JoinColumn(name = "updated_by")
	private User updatedBy;

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public AlertType getAlertType() {
		return alertType;
	}

	public void setAlertType(AlertType alertType) {
		this.alertType = alertType;
	}

	public boolean isEmailVerified() {
		return emailVerified;
	}

	public void setEmailVerified(boolean emailVerified) {
		this.emailVerified = emailVerified;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public User getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(User createdBy) {
		this.createdBy = createdBy;
	}

	public Date getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(Date updatedAt) {
		this.updatedAt = updatedAt;
	}

	public User getUpdatedBy() {
		return updatedBy;
	}

	public void setUpdatedBy(User updatedBy) {
		this.updatedBy = updatedBy;
	}
}
