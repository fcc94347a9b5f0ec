/*
 * Persists a usage type of a service: its name, a clone resource text, its unit of measure, its
 * discriminators and the generated usages of the resource types that produce it. Discriminators
 * are owned and cascade with the usage type, pointing back through their serviceUsageType field.
 * Generated usages are only linked, not cascaded, and addServiceResourceTypeGeneratedUsage sets
 * both sides of that link. Both lists load eagerly with the usage type.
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
 * A kind of usage that a service reports (from its definition xml's resource metadata): its name, unit
 * of measure, discriminators, and the resource types that generate it. Mediation rules rate usage of a
 * usage type into products.
 */
@Entity
@Table(name = "service_usage_types")
public class ServiceUsageType extends EntityBase {

	private static final long serialVersionUID = 1L;

	@ManyToOne
	@JoinColumn(name = "service_id")
	private Service service;

	private String usageTypeName;

	private String cloneResource;

	/**
	 * Not cascaded: the unit of measure is its own entity, so it has to be persisted separately
	 * before this usage type refers to it.
	 */
	@ManyToOne
	@JoinColumn(name = "service_usage_type_uom_id")
	private ServiceUsageTypeUom serviceUsageTypeUom;

	@OneToMany(mappedBy = "serviceUsageType", cascade = CascadeType.ALL)
	@LazyCollection(LazyCollectionOption.FALSE)
	private List<ServiceUsageTypeDiscriminator> serviceUsageTypeDiscriminators = new ArrayList<ServiceUsageTypeDiscriminator>();

	/**
	 * No cascade here, so saving or removing the usage type neither saves nor removes these rows;
	 * the join column lives on the generated usage.
	 */
	@OneToMany(mappedBy = "serviceUsageType")
	@LazyCollection(LazyCollectionOption.FALSE)
	private List<ServiceResourceTypeGeneratedUsage> serviceResourceTypeGeneratedUsages = new ArrayList<ServiceResourceTypeGeneratedUsage>();

	public Service getService() {
		return service;
	}

	public void setService(Service service) {
		this.service = service;
	}

	public String getUsageTypeName() {
		return usageTypeName;
	}

	public void setUsageTypeName(String usageTypeName) {
		this.usageTypeName = usageTypeName;
	}

	public String getCloneResource() {
		return cloneResource;
	}

	public void setCloneResource(String cloneResource) {
		this.cloneResource = cloneResource;
	}

	public ServiceUsageTypeUom getServiceUsageTypeUom() {
		return serviceUsageTypeUom;
	}

	public void setServiceUsageTypeUom(ServiceUsageTypeUom serviceUsageTypeUom) {
		this.serviceUsageTypeUom = serviceUsageTypeUom;
	}

	public List<ServiceUsageTypeDiscriminator> getServiceUsageTypeDiscriminators() {
		return serviceUsageTypeDiscriminators;
	}

	public void setServiceUsageTypeDiscriminators(List<ServiceUsageTypeDiscriminator> serviceUsageTypeDiscriminators) {
		this.serviceUsageTypeDiscriminators = serviceUsageTypeDiscriminators;
	}

	public List<ServiceResourceTypeGeneratedUsage> getServiceResourceTypeGeneratedUsages() {
		return serviceResourceTypeGeneratedUsages;
	}

	public void setServiceResourceTypeGeneratedUsages(List<ServiceResourceTypeGeneratedUsage> serviceResourceTypeGeneratedUsages) {
		this.serviceResourceTypeGeneratedUsages = serviceResourceTypeGeneratedUsages;
	}

	/**
	 * Joins a resource type's generated usage to this usage type.
	 */
	public void addServiceResourceTypeGeneratedUsage(ServiceResourceTypeGeneratedUsage serviceResourceTypeGeneratedUsage) {
		// The owning side is set first: the join column is written from the generated usage's
		// field, and adding to the list only keeps the in-memory view in step.
		serviceResourceTypeGeneratedUsage.setServiceUsageType(this);
		serviceResourceTypeGeneratedUsages.add(serviceResourceTypeGeneratedUsage);
	}
}
