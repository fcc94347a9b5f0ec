package com.galvedex.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * One setting of the portal, stored in the database: its dotted name, value, and the module and
 * component it belongs to. A value that needs encryption is kept encrypted once set.
 */
@Entity
@Table(name = "configuration")
public class Configuration extends EntityBase {

	private static final long serialVersionUID = 1L;

	/**
	 * At most one row may carry a given name; saving a duplicate fails on the constraint.
	 */
	@Column(unique = true)
	private String name;

	/**
	 * Encrypted text is longer than the plain value, so both must fit in 4000 characters.
	 */
	@Column(length = 4000)
	private String value;

	private String module;

	private String component;

	/**
	 * This entity encrypts nothing itself; the two flags tell callers whether the value must be,
	 * and already is, encrypted.
	 */
	private boolean encryptionRequired;

	private boolean isCurrentlyEncrypted;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public String getComponent() {
		return component;
	}

	public void setComponent(String component) {
		this.component = component;
	}

	public boolean isEncryptionRequired() {
		return encryptionRequired;
	}

	public void setEncryptionRequired(boolean encryptionRequired) {
		this.encryptionRequired = encryptionRequired;
	}

	public boolean isCurrentlyEncrypted() {
		return isCurrentlyEncrypted;
	}

	public void setIsCurrentlyEncrypted(boolean isCurrentlyEncrypted) {
		this.isCurrentlyEncrypted = isCurrentlyEncrypted;
	}
}
