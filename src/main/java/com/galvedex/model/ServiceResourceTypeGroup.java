/*
 * Persists a named group of a resource type's components, joined to that resource type by
 * service_resource_type_id. The group owns its components: they are saved, merged and removed
 * along with it, and they are loaded with the group rather than on first access.
 */
package com.galvedex.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.LazyCollection;
import org.hibernate.annotations.LazyCollectionOption;

/**
 * A named group of components of a resource type.
 */
@Entity
@Table(name = "service_resource_type_groups")
public class ServiceResourceTypeGroup extends EntityBase {

	private static final long serialVersionUID = 1L;

	private String groupName;

	@ManyToOne
	@JoinColumn(name = "service_resource_type_id")
	private ServiceResourceType serviceResourceType;

	/**
	 * mappedBy names the component's serviceResourceGroup field, which writes the join column, so
	 * adding a component to this list alone links nothing in the database; the component's group
	 * must be set as well.
	 */
	@OneToMany(mappedBy = "serviceResourceGroup", cascade = CascadeType.ALL)
	@LazyCollection(LazyCollectionOption.FALSE)
	private List<ServiceResourceTypeGroupComponent> serviceResourceGroupComponents = new ArrayList<ServiceResourceTypeGroupComponent>();

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public ServiceResourceType getServiceResourceType() {
		return serviceResourceType;
	}

	public void setServiceResourceType(ServiceResourceType serviceResourceType) {
		this.serviceResourceType = serviceResourceType;
	}

	public List<ServiceResourceTypeGroupComponent> getServiceResourceGroupComponents() {
		return serviceResourceGroupComponents;
	}

	public void setServiceResourceGroupComponents(List<ServiceResourceTypeGroupComponent> serviceResourceGroupComponents) {
		this.serviceResourceGroupComponents = serviceResourceGroupComponents;
	}
}
