/*
 * Stores a discriminator row in the shared service_discriminators table, tagged COMPONENT, and
 * ties it to a single resource-type group component.
 */
package com.galvedex.model;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;

/**
 * The discriminator of a component in a resource type's group.
 */
@Entity
@DiscriminatorValue("COMPONENT")
public class ServiceComponentDiscriminator extends ServiceDiscriminator {

	private static final long serialVersionUID = 1L;

	/**
	 * The owning side: the foreign key service_resource_type_group_component_id is stored in this
	 * discriminator's own row.
	 */
	@OneToOne
	@JoinColumn(name = "service_resource_type_group_component_id")
	private ServiceResourceTypeGroupComponent serviceResourceTypeGroupComponent;

	public ServiceResourceTypeGroupComponent getServiceResourceTypeGroupComponent() {
		return serviceResourceTypeGroupComponent;
	}

	public void setServiceResourceTypeGroupComponent(ServiceResourceTypeGroupComponent serviceResourceTypeGroupComponent) {
		this.serviceResourceTypeGroupComponent = serviceResourceTypeGroupComponent;
	}
}
