/*
 * Maps one service instance: its generated uuid, name and code, the service it belongs to, its
 * configuration values, and a single usage marker. Configuration values are cascaded with the
 * instance and loaded eagerly along with it.
 */
package com.galvedex.model;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.LazyCollection;
import org.hibernate.annotations.LazyCollectionOption;

/**
 * An instance of a registered service (one cloud or OSS installation a connector talks to), with its
 * configuration values and the markers up to which its usage and events have been collected.
 */
@Entity
@Table(name = "service_instance")
public class ServiceInstance extends EntityBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Set to a random UUID when the object is built. The column is unique and non-null, so any
	 * value passed to setUuid must not already belong to another instance.
	 */
	@Column(nullable = false, unique = true)
	private String uuid = UUID.randomUUID().toString();

	private String name;

	private String code;

	@ManyToOne
	@JoinColumn(name = "service_id")
	private Service service;

	/**
	 * ServiceInstanceConfig.serviceInstance owns the foreign key. A config added to this set must
	 * also have its serviceInstance set, or it is saved without a link to this instance.
	 */
	@OneToMany(mappedBy = "serviceInstance", cascade = CascadeType.ALL)
	@LazyCollection(LazyCollectionOption.FALSE)
	private Set<ServiceInstanceConfig> serviceInstanceConfig = new LinkedHashSet<ServiceInstanceConfig>();

	/**
	 * One opaque string for the whole instance. ServiceInstanceUsageMarker keeps a separate marker
	 * for each instance and tenant pair.
	 */
	private String usageMarker;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Service getService() {
		return service;
	}

	public void setService(Service service) {
		this.service = service;
	}

	public Set<ServiceInstanceConfig> getServiceInstanceConfig() {
		return serviceInstanceConfig;
	}

	public void setServiceInstanceConfig(Set<ServiceInstanceConfig> serviceInstanceConfig) {
		this.serviceInstanceConfig = serviceInstanceConfig;
	}

	public String getUsageMarker() {
		return usageMarker;
	}

	public void setUsageMarker(String usageMarker) {
		this.usageMarker = usageMarker;
	}
}
