package com.galvedex.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Any;
import org.hibernate.annotations.AnyMetaDef;

/**
 * One audit record: what was done (Create, Update, Delete, Login) to which auditable object, by
 * which user and when, with the object's state or its changed fields.
 */
@Entity
@Table(name = "audit_logs")
public class AuditLog extends EntityBase {

	private static final long serialVersionUID = 1L;

	/**
	 * The audited object, of any entity class: its entity name and id are stored.
	 */
	@Any(metaColumn = @Column(name = "auditable_type"))
	@AnyMetaDef(idType = "long", metaType = "string", metaValues = {})
	@JoinColumn(name = "auditable_id")
	private Auditable auditable;

	private String action;

	/**
	 * A Lob, so the state text is not bound by ordinary column length.
	 */
	@Lob
	private String currentState;

	@ManyToOne
	@JoinColumn(name = "user_id")
	private User user;

	/**
	 * Set when the object is built, not when it is flushed.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date creationDate = new Date();

	public Auditable getAuditable() {
		return auditable;
	}

	public void setAuditable(Auditable auditable) {
		this.auditable = auditable;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getCurrentState() {
		return currentState;
	}

	public void setCurrentState(String currentState) {
		this.currentState = currentState;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}
}
