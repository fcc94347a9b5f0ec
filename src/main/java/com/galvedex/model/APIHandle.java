package com.galvedex.model;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * An API handle a connector registers for its service instance: the name the connector gives it
 * and the handle string by which calls reach it.
 */
@Entity
@Table(name = "api_handles")
public class APIHandle extends EntityBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Many handles can point to one service instance, linked through the service_instance_id
	 * column.
	 */
	@ManyToOne
	@JoinColumn(name = "service_instance_id")
	private ServiceInstance serviceInstance;

	private String handle;

	private String name;

	/**
	 * JPA needs this no-argument constructor to create instances when loading rows.
	 */
	public APIHandle() {
	}

	/**
	 * All three values are stored as given, with no checks.
	 */
	public APIHandle(ServiceInstance serviceInstance, String handle, String name) {
		this.serviceInstance = serviceInstance;
		this.handle = handle;
		this.name = name;
	}

	public ServiceInstance getServiceInstance() {
		return serviceInstance;
	}

	public void setServiceInstance(ServiceInstance serviceInstance) {
		this.serviceInstance = serviceInstance;
	}

	public String getHandle() {
		return handle;
	}

	public void setHandle(String handle) {
		this.handle = handle;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
