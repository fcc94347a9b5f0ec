package com.galvedex.model;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * A filter that a service defines in its resource metadata: a discriminator by which its resources
 * and usage can be filtered.
 */
@Entity
@DiscriminatorValue("FILTER")
public class ServiceFilter extends ServiceDiscriminator {

	private static final long serialVersionUID = 1L;

	/**
	 * This filter owns Service.serviceFilters. service_id is written only from here, so a filter
	 * added to the list needs this field set.
	 */
	@ManyToOne
	@JoinColumn(name = "service_id")
	private Service service;

	public Service getService() {
		return service;
	}

	public void setService(Service service) {
		this.service = service;
	}
}
