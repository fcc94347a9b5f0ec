/*
 * Persists a property of a resource type, with its name, its type and a validation text, joined to
 * the resource type by service_resource_type_id.
 */
package com.galvedex.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A property that a subscription to a resource type is configured with, with its type and validation
 * (JSON).
 */
@Entity
@Table(name = "service_resource_type_properties")
public class ServiceResourceTypeProperty extends EntityBase {

	private static final long serialVersionUID = 1L;

	@ManyToOne
	@JoinColumn(name = "service_resource_type_id")
	private ServiceResourceType serviceResourceType;

	private String name;

	private String type;

	/**
	 * Sized for up to 4000 characters of validation text, larger than the default length of the
	 * other string columns.
	 */
	@Column(length = 4000)
	private String validation;

	public ServiceResourceType getServiceResourceType() {
		return serviceResourceType;
	}

	public void setServiceResourceType(ServiceResourceType serviceResourceType) {
		this.serviceResourceType = serviceResourceType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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
}
