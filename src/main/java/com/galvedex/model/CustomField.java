/*
 * Maps one custom field row, whose owner may be a tenant, user or subscription. It moves the value
 * between plain text for callers and stored ciphertext when the field is flagged for encryption.
 * The flag is fixed by the constructor and has no setter, and the constructor sets it before it
 * stores the value. Every value change also stamps updatedAt.
 */
package com.galvedex.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Any;
import org.hibernate.annotations.AnyMetaDef;
import org.hibernate.annotations.MetaValue;

import com.galvedex.utils.CryptoUtils;

/**
 * A custom field of a tenant, user or subscription: a named value ("tenant.CostCenter") under a
 * prefix, kept encrypted when the field asks for it.
 */
@Entity
@Table(name = "custom_fields")
public class CustomField extends EntityBase {

	private static final long serialVersionUID = 1L;

	private String prefix;

	private String name;

	@Column(length = 4000)
	private String value;

	private boolean encrypted;

	/**
	 * The owner is stored in two columns: customizable_type holds the text Tenant, User or
	 * Subscription, and customizable_id holds the owner's id. It is loaded eagerly with the field.
	 */
	@Any(metaColumn = @Column(name = "customizable_type"), fetch = FetchType.EAGER)
	@AnyMetaDef(idType = "long", metaType = "string", metaValues = {
			@MetaValue(value = "Tenant", targetEntity = Tenant.class),
			@MetaValue(value = "User", targetEntity = User.class),
			@MetaValue(value = "Subscription", targetEntity = Subscription.class) })
	@JoinColumn(name = "customizable_id")
	private Customizable customizable;

	/**
	 * Stamped when the object is constructed and exposed without a setter.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date createdAt = new Date();

	@ManyToOne
	@JoinColumn(name = "created_by")
	private User createdBy;

	@Temporal(TemporalType.TIMESTAMP)
	private Date updatedAt;

	@ManyToOne
	@JoinColumn(name = "updated_by")
	private User updatedBy;

	public CustomField() {
	}

	public CustomField(String prefix, String name, String value, Customizable customizable) {
		this(prefix, name, value, customizable, false);
	}

	/**
	 * The encrypted flag must be set before setValue runs, because setValue reads it; in the other
	 * order the value would be stored as plain text.
	 */
	public CustomField(String prefix, String name, String value, Customizable customizable, boolean encrypted) {
		this.prefix = prefix;
		this.name = name;
		this.encrypted = encrypted;
		this.customizable = customizable;
		setValue(value);
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The value in plain text; an encrypted field is decrypted here. */
	public String getValue() {
		// Decrypts on every call with the same seed setValue uses, so stored text from another
		// seed would not come back as the plain value. A null value is returned as null.
		if (encrypted && value != null) {
			return CryptoUtils.decrypt(value, CryptoUtils.keyGenerationSeed);
		}
		return value;
	}

	/** Sets the value given in plain text; an encrypted field stores it encrypted. */
	public void setValue(String value) {
		// A null value is stored as null even for an encrypted field. Any other value is encrypted
		// before it is kept, so this field never holds plain text while the flag is on.
		if (encrypted && value != null) {
			this.value = CryptoUtils.encrypt(value, CryptoUtils.keyGenerationSeed);
		} else {
			this.value = value;
		}
		// Runs on every call, including the one from the constructor, so a new field already has
		// updatedAt set.
		this.updatedAt = new Date();
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public Customizable getCustomizable() {
		return customizable;
	}

	public void setCustomizable(Customizable customizable) {
		this.customizable = customizable;
	}

	public Date getCreatedAt() {
		return createdAt;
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

	public User getUpdatedBy() {
		return updatedBy;
	}

	public void setUpdatedBy(User updatedBy) {
		this.updatedBy = updatedBy;
	}
}
