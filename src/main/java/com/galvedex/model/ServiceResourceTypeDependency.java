package com.galvedex.model;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A dependency of a resource type on another resource type of the same service, named by that
 * resource type's name.
 */
@Entity
@Table(name = "service_resource_type_dependencies")
public class ServiceResourceTypeDependency extends EntityBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Kind of the dependency, as the definition xml's depends element names it.
	 */
	public enum DependencyType {
		/**
		 * Stored by constant name, so renaming a constant breaks existing rows.
		 */
		REQUIRED, OPTIONAL
	}

	/**
	 * This dependency owns the list on ServiceResourceType, and service_resource_type_id is
	 * written only from here.
	 */
	@ManyToOne
	@JoinColumn(name = "service_resource_type_id")
	private ServiceResourceType serviceResourceType;

	@Enumerated(EnumType.STRING)
	private DependencyType dependencyType;

	/**
	 * A name, not a foreign key. Renaming or removing the target resource type leaves this
	 * pointing at a name that no longer resolves, and the name must be looked up within the same
	 * service.
	 */
	private String targetServiceResourceName;

	public ServiceResourceType getServiceResourceType() {
		return serviceResourceType;
	}

	public void setServiceResourceType(ServiceResourceType serviceResourceType) {
		this.serviceResourceType = serviceResourceType;
	}

	public DependencyType getDependencyType() {
		return dependencyType;
	}

	public void setDependencyType(DependencyType dependencyType) {
		this.dependencyType = dependencyType;
	}

	public String getTargetServiceResourceName() {
		return targetServiceResourceName;
	}

	public void setTargetServiceResourceName(String targetServiceResourceName) {
		this.targetServiceResourceName = targetServiceResourceName;
	}
}
