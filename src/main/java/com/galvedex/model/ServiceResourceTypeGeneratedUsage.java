package com.galvedex.model;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A usage type that a resource type generates, named by the usage type's name and joined to that usage
 * type when the service is registered.
 */
@Entity
@Table(name = "service_resource_type_generated_usages")
public class ServiceResourceTypeGeneratedUsage extends EntityBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Owning side of the link to the resource type; the join column is written from this field.
	 */
	@ManyToOne
	@JoinColumn(name = "service_resource_type_id")
	private ServiceResourceType serviceResourceType;

	/**
	 * The usage type is matched by this name; serviceUsageType stays null until that join sets it,
	 * so code reading it earlier gets null.
	 */
	private String usageTypeName;

	@ManyToOne
	@JoinColumn(name = "service_usage_type_id")
	private ServiceUsageType serviceUsageType;

	public ServiceResourceType getServiceResourceType() {
		return serviceResourceType;
	}

	public void setServiceResourceType(ServiceResourceType serviceResourceType) {
		this.serviceResourceType = serviceResourceType;
	}

	public String getUsageTypeName() {
		return usageTypeName;
	}

	public void setUsageTypeName(String usageTypeName) {
		this.usageTypeName = usageTypeName;
	}

	public ServiceUsageType getServiceUsageType() {
		return serviceUsageType;
	}

	public void setServiceUsageType(ServiceUsageType serviceUsageType) {
		this.serviceUsageType = serviceUsageType;
	}
}
