/*
 * Persists a unit of measure of a service, with a monthly flag and its scales, joined to the
 * service by service_id. Scales are owned, cascade with the unit and load eagerly; each scale
 * points back through its serviceUsageTypeUom field, which holds the join column.
 */
package com.galvedex.model;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.LazyCollection;
import org.hibernate.annotations.LazyCollectionOption;

/**
 * A unit of measure of a service's usage types, with the scales it can be shown and charged in.
 */
@Entity
@Table(name = "service_usage_type_uoms")
public class ServiceUsageTypeUom extends EntityBase {

	private static final long serialVersionUID = 1L;

	private String name;

	@ManyToOne
	@JoinColumn(name = "service_id")
	private Service service;

	private boolean monthly;

	/**
	 * A set, so adding a scale equal to one already held keeps only one; equality follows the
	 * scale's equals method.
	 */
	@OneToMany(mappedBy = "serviceUsageTypeUom", cascade = CascadeType.ALL)
	@LazyCollection(LazyCollectionOption.FALSE)
	private Set<ServiceUsageTypeUomScale> serviceUsageTypeUomScale = new HashSet<ServiceUsageTypeUomScale>();

	/**
	 * No-argument constructor for JPA, which instantiates entities through it.
	 */
	public ServiceUsageTypeUom() {
	}

	/**
	 * Sets name, service and monthly flag; the scales set starts empty and is filled separately.
	 */
	public ServiceUsageTypeUom(String name, Service service, boolean monthly) {
		this.name = name;
		this.service = service;
		this.monthly = monthly;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Service getService() {
		return service;
	}

	public void setService(Service service) {
		this.service = service;
	}

	public boolean isMonthly() {
		return monthly;
	}

	public void setMonthly(boolean monthly) {
		this.monthly = monthly;
	}

	public Set<ServiceUsageTypeUomScale> getServiceUsageTypeUomScale() {
		return serviceUsageTypeUomScale;
	}

	public void setServiceUsageTypeUomScale(Set<ServiceUsageTypeUomScale> serviceUsageTypeUomScale) {
		this.serviceUsageTypeUomScale = serviceUsageTypeUomScale;
	}
}
