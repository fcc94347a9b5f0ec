package com.galvedex.model;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * A discriminator of a usage type: the name of a usage attribute that tells usage records of the type
 * apart.
 */
@Entity
@DiscriminatorValue("USAGE_TYPE")
public class ServiceUsageTypeDiscriminator extends ServiceDiscriminator {

	private static final long serialVersionUID = 1L;

	/**
	 * Rows of this subclass carry USAGE_TYPE in the discriminator column of ServiceDiscriminator's
	 * table; this column ties them to their usage type.
	 */
	@ManyToOne
	@JoinColumn(name = "service_usage_type_id")
	private ServiceUsageType serviceUsageType;

	public ServiceUsageType getServiceUsageType() {
		return serviceUsageType;
	}

	public void setServiceUsageType(ServiceUsageType serviceUsageType) {
		this.serviceUsageType = serviceUsageType;
	}
}
