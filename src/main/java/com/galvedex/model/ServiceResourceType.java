/*
 * Maps one resource type of a service. It carries its name, a component selector, an editor, and a
 * constraint on how many may be held. Four child lists hang from it (dependencies, generated
 * usages, properties and component groups), each cascaded with it and loaded eagerly along with
 * it. Each child owns its foreign key through its serviceResourceType field.
 */
package com.galvedex.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.LazyCollection;
import org.hibernate.annotations.LazyCollectionOption;

/**
 * A kind of resource that a service offers (from its definition xml's resource metadata): its
 * properties, component groups, dependencies on other resource types, the usage types it generates and
 * the constraint on how many of it a user or account may hold.
 */
@Entity
@Table(name = "service_resource_types")
public class ServiceResourceType extends EntityBase {

	private static final long serialVersionUID = 1L;

	/**
	 * How many subscriptions to the resource type are allowed: no limit, one per user, one per account,
	 * or a single one.
	 */
	public enum ResourceConstraint {
		/**
		 * Stored by constant name in the resource_constraint column, so renaming a constant makes
		 * existing rows unreadable.
		 */
		NONE, PER_USER, ACCOUNT, SINGLETON
	}

	/**
	 * Owns the service_id column behind Service.serviceResourceTypes. A resource type added to
	 * that list but never given its service is saved without a link to the service.
	 */
	@ManyToOne
	@JoinColumn(name = "service_id")
	private Service service;

	private String resourceTypeName;

	private String componentSelector;

	/**
	 * Mapped to resource_constraint instead of the field's own name, since CONSTRAINT is an SQL
	 * keyword. A new resource type starts out as NONE, meaning no limit.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "resource_constraint")
	private ResourceConstraint constraint = ResourceConstraint.NONE;

	private String editor;

	/**
	 * This list and the three after it are inverse sides. Each child must have its
	 * serviceResourceType set, or it is saved without a link to this resource type. No order
	 * column is mapped, so after a reload the order of each list follows the database.
	 */
	@OneToMany(mappedBy = "serviceResourceType", cascade = CascadeType.ALL)
	@LazyCollection(LazyCollectionOption.FALSE)
	private List<ServiceResourceTypeDependency> serviceResourceTypeDependencies = new ArrayList<ServiceResourceTypeDependency>();

	@OneToMany(mappedBy = "serviceResourceType", cascade = CascadeType.ALL)
	@LazyCollection(LazyCollectionOption.FALSE)
	private List<ServiceResourceTypeGeneratedUsage> serviceResourceGenerate = new ArrayList<ServiceResourceTypeGeneratedUsage>();

	@OneToMany(mappedBy = "serviceResourceType", cascade = CascadeType.ALL)
	@LazyCollection(LazyCollectionOption.FALSE)
	private List<ServiceResourceTypeProperty> serviceResourceTypeProperty = new ArrayList<ServiceResourceTypeProperty>();

	@OneToMany(mappedBy = "serviceResourceType", cascade = CascadeType.ALL)
	@LazyCollection(LazyCollectionOption.FALSE)
	private List<ServiceResourceTypeGroup> serviceResourceGroups = new ArrayList<ServiceResourceTypeGroup>();

	public Service getService() {
		return service;
	}

	public void setService(Service service) {
		this.service = service;
	}

	public String getResourceTypeName() {
		return resourceTypeName;
	}

	public void setResourceTypeName(String resourceTypeName) {
		this.resourceTypeName = resourceTypeName;
	}

	public String getComponentSelector() {
		return componentSelector;
	}

	public void setComponentSelector(String componentSelector) {
		this.componentSelector = componentSelector;
	}

	public ResourceConstraint getConstraint() {
		return constraint;
	}

	public void setConstraint(ResourceConstraint constraint) {
		this.constraint = constraint;
	}

	public String getEditor() {
		return editor;
	}

	public void setEditor(String editor) {
		this.editor = editor;
	}

	public List<ServiceResourceTypeDependency> getServiceResourceTypeDependencies() {
		return serviceResourceTypeDependencies;
	}

	public void setServiceResourceTypeDependencies(List<ServiceResourceTypeDependency> serviceResourceTypeDependencies) {
		this.serviceResourceTypeDependencies = serviceResourceTypeDependencies;
	}

	public List<ServiceResourceTypeGeneratedUsage> getServiceResourceGenerate() {
		return serviceResourceGenerate;
	}

	public void setServiceResourceGenerate(List<ServiceResourceTypeGeneratedUsage> serviceResourceGenerate) {
		this.serviceResourceGenerate = serviceResourceGenerate;
	}

	public List<ServiceResourceTypeProperty> getServiceResourceTypeProperty() {
		return serviceResourceTypeProperty;
	}

	public void setServiceResourceTypeProperty(List<ServiceResourceTypeProperty> serviceResourceTypeProperty) {
		this.serviceResourceTypeProperty = serviceResourceTypeProperty;
	}

	public List<ServiceResourceTypeGroup> getServiceResourceGroups() {
		return serviceResourceGroups;
	}

	public void setServiceResourceGroups(List<ServiceResourceTypeGroup> serviceResourceGroups) {
		this.serviceResourceGroups = serviceResourceGroups;
	}
}
