/*
 * Persists one component of a resource type's group: its name, a reconfigurable flag and an
 * optional discriminator. The component holds the join column to its group, and the group's
 * component list is mapped by that field, so both sides must be set to stay consistent.
 */
package com.galvedex.model;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * A component of a resource type's group, with its discriminator and whether it can be reconfigured on
 * a running subscription.
 */
@Entity
@Table(name = "service_resource_type_group_components")
public class ServiceResourceTypeGroupComponent extends EntityBase {

	private static final long serialVersionUID = 1L;

	private String resourceComponentName;

	/**
	 * Defaults to false, so a component not marked otherwise is not reconfigurable; being a
	 * Boolean it can still be set to null.
	 */
	private Boolean reconfigurable = Boolean.FALSE;

	@ManyToOne
	@JoinColumn(name = "service_resource_group_id")
	private ServiceResourceTypeGroup serviceResourceGroup;

	/**
	 * mappedBy means the discriminator's serviceResourceTypeGroupComponent field holds the foreign
	 * key; setting only this side stores no link, though saving this component does cascade to the
	 * discriminator.
	 */
	@OneToOne(mappedBy = "serviceResourceTypeGroupComponent", cascade = CascadeType.ALL)
	private ServiceComponentDiscriminator serviceComponentDiscriminator;

	public String getResourceComponentName() {
		return resourceComponentName;
	}

	public void setResourceComponentName(String resourceComponentName) {
		this.resourceComponentName = resourceComponentName;
	}

	public Boolean getReconfigurable() {
		return reconfigurable;
	}

	public void setReconfigurable(Boolean reconfigurable) {
		this.reconfigurable = reconfigurable;
	}

	public ServiceResourceTypeGroup getServiceResourceGroup() {
		return serviceResourceGroup;
	}

	public void setServiceResourceGroup(ServiceResourceTypeGroup serviceResourceGroup) {
		this.serviceResourceGroup = serviceResourceGroup;
	}

	public ServiceComponentDiscriminator getServiceComponentDiscriminator() {
		return serviceComponentDiscriminator;
	}

	public void setServiceComponentDiscriminator(ServiceComponentDiscriminator serviceComponentDiscriminator) {
		this.serviceComponentDiscriminator = serviceComponentDiscriminator;
	}
}
