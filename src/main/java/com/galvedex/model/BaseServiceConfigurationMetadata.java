package com.galvedex.model;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.DiscriminatorOptions;

/**
 * The definition of one configuration property that a service declares in its definition xml: its
 * name, type, validation (JSON), order, and whether its value is encrypted or must be unique among the
 * service's instances. The kinds (instance configuration, account configuration, account controls)
 * share one table.
 */
@Entity
@Table(name = "service_config_metadata")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "metadata_type", discriminatorType = DiscriminatorType.STRING)
@DiscriminatorOptions(force = true)
public abstract class BaseServiceConfigurationMetadata extends EntityBase {

	private static final long serialVersionUID = 1L;

	/**
	 * force=true adds the metadata_type condition to every query, so loading one kind never
	 * returns rows of another kind from the shared table.
	 */
	private String name;

	@ManyToOne
	@JoinColumn(name = "service_id")
	private Service service;

	private String type;

	/**
	 * Validation JSON longer than 4000 characters does not fit.
	 */
	@Column(length = 4000)
	private String validation;

	/**
	 * Boxed with no default, so it may be null, unlike unique.
	 */
	private Boolean isEncrypted;

	private Integer propertyOrder;

	/**
	 * Mapped to is_unique because UNIQUE is an SQL reserved word. Defaults to FALSE, so new rows
	 * are not null here unless set so.
	 */
	@Column(name = "is_unique")
	private Boolean unique = Boolean.FALSE;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Service getService() {
		return service;
	}

	public void setService(Service service) {
		this.service = service;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValidation() {
		return validation;
	}

	public void setValidation(String validation) {
		this.validation = validation;
	}

	public Boolean getIsEncrypted() {
		return isEncrypted;
	}

	public void setIsEncrypted(Boolean isEncrypted) {
		this.isEncrypted = isEncrypted;
	}

	public Integer getPropertyOrder() {
		return propertyOrder;
	}

	public void setPropertyOrder(Integer propertyOrder) {
		this.propertyOrder = propertyOrder;
	}

	public Boolean getUnique() {
		return unique;
	}

	public void setUnique(Boolean unique) {
		this.unique = unique;
	}
}
