package com.galvedex.model;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.hibernate.annotations.Any;
import org.hibernate.annotations.AnyMetaDef;
import org.hibernate.annotations.MetaValue;

/**
 * An event (alert or notice) raised for an account holder, a tenant or a user. The holder is
 * stored as target_type (1 for a tenant, 4 for a user) and target_id, as the event queries read
 * them.
 */
@Entity
@Table(name = "events")
public class Event extends EntityBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Where the event came from.
	 */
	public enum Source {
		PORTAL
	}

	/**
	 * Whom the event concerns.
	 */
	public enum Scope {
		ACCOUNT, SYSTEM, USER
	}

	/**
	 * The area the event belongs to.
	 */
	public enum Category {
		ACCOUNT, SERVICES, SYSTEM
	}

	/**
	 * How urgent the event is.
	 */
	public enum Severity {
		INFORMATION, ALERT, CRITICAL
	}

	/**
	 * Unique and required, so setUuid with a value already in use fails when the row is written.
	 */
	@Column(nullable = false, unique = true)
	private String uuid = UUID.randomUUID().toString();

	@Temporal(TemporalType.TIMESTAMP)
	private Date generatedAt;

	private String message;

	private String messageArguments;

	@Any(metaColumn = @Column(name = "target_type"), fetch = FetchType.EAGER)
	@AnyMetaDef(idType = "long", metaType = "integer", metaValues = {
			@MetaValue(value = "1", targetEntity = Tenant.class),
			@MetaValue(value = "4", targetEntity = User.class) })
	@JoinColumn(name = "target_id")
	private AccountHolder accountHolder;

	/**
	 * Plain text rather than an enum, so names of outside services fit alongside Source constants.
	 */
	private String source;

	/**
	 * Scope, Category and Severity are stored by constant name, so renaming a constant leaves
	 * existing rows unreadable.
	 */
	@Enumerated(EnumType.STRING)
	private Scope scope;

	@Enumerated(EnumType.STRING)
	private Category category;

	@Enumerated(EnumType.STRING)
	private Severity severity;

	private String sourceEventId;

	/**
	 * Never stored, so an event read from the database always reports false.
	 */
	@Transient
	private boolean dateTimeInput;

	public Event() {
	}

	public Event(Date generatedAt, String message, String messageArguments, AccountHolder accountHolder,
			Source source, Scope scope, Category category, Severity severity, boolean dateTimeInput) {
		this.generatedAt = generatedAt;
		this.message = message;
		this.messageArguments = messageArguments;
		this.accountHolder = accountHolder;
		// A null source stays null instead of throwing.
		this.source = source == null ? null : source.name();
		this.scope = scope;
		this.category = category;
		this.severity = severity;
		this.dateTimeInput = dateTimeInput;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public Date getGeneratedAt() {
		return generatedAt;
	}

	public void setGeneratedAt(Date generatedAt) {
		this.generatedAt = generatedAt;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessageArguments() {
		return messageArguments;
	}

	public void setMessageArguments(String messageArguments) {
		this.messageArguments = messageArguments;
	}

	public AccountHolder getAccountHolder() {
		return accountHolder;
	}

	public void setAccountHolder(AccountHolder accountHolder) {
		this.accountHolder = accountHolder;
	}

	/**
	 * The source's name: a Source constant's name for the portal's own events, or the name of the
	 * outside service that reported it (the DAO looks events up by that text).
	 */
	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public Scope getScope() {
		return scope;
	}

	public void setScope(Scope scope) {
		this.scope = scope;
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public Severity getSeverity() {
		return severity;
	}

	public void setSeverity(Severity severity) {
		this.severity = severity;
	}

	public String getSourceEventId() {
		return sourceEventId;
	}

	public void setSourceEventId(String sourceEventId) {
		this.sourceEventId = sourceEventId;
	}

	/**
	 * Whether generatedAt was given by the caller rather than taken when the event was stored.
	 */
	public boolean isDateTimeInput() {
		return dateTimeInput;
	}

	public void setDateTimeInput(boolean dateTimeInput) {
		this.dateTimeInput = dateTimeInput;
	}
}
