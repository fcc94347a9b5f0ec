/*
 * Stores one named value for a service instance, tied to the metadata definition it fills in and
 * to a polymorphic configurer. The configurer is read eagerly from a type column and a long id
 * column, so a single table can hold values owned by different kinds of entity.
 */
package com.galvedex.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Any;
import org.hibernate.annotations.AnyMetaDef;
import org.hibernate.annotations.MetaValue;

/**
 * A configuration value of a service instance for one of its service's metadata properties, set by a
 * ServiceInstanceConfigurer: the service for the instance's own settings, an account type for its
 * account controls.
 */
@Entity
@Table(name = "service_instance_configs")
public class ServiceInstanceConfig extends EntityBase {

	private static final long serialVersionUID = 1L;

	private String name;

	/**
	 * The value may be up to 4000 characters, matching the declared column length.
	 */
	@Column(length = 4000)
	private String value;

	@ManyToOne
	@JoinColumn(name = "service_instance_id")
	private ServiceInstance serviceInstance;

	/**
	 * Typed as the base metadata class, so a value can point at any mapped metadata subclass.
	 */
	@ManyToOne
	@JoinColumn(name = "service_config_metadata_id")
	private BaseServiceConfigurationMetadata serviceConfigMetadata;

	/**
	 * The type column holds either "Service" or "AccountType", and the id column holds that
	 * entity's long id. Any class not listed here has no meta value to be stored under. Adding a
	 * new configurer kind means adding a MetaValue entry here.
	 */
	@Any(metaColumn = @Column(name = "service_instance_configurer_type"), fetch = FetchType.EAGER)
	@AnyMetaDef(idType = "long", metaType = "string", metaValues = {
			@MetaValue(value = "Service", targetEntity = Service.class),
			@MetaValue(value = "AccountType", targetEntity = AccountType.class) })
	@JoinColumn(name = "service_instance_configurer_id")
	private ServiceInstanceConfigurer serviceInstanceConfigurer;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public ServiceInstance getServiceInstance() {
		return serviceInstance;
	}

	public void setServiceInstance(ServiceInstance serviceInstance) {
		this.serviceInstance = serviceInstance;
	}

	public BaseServiceConfigurationMetadata getServiceConfigMetadata() {
		return serviceConfigMetadata;
	}

	public void setServiceConfigMetadata(BaseServiceConfigurationMetadata serviceConfigMetadata) {
		this.serviceConfigMetadata = serviceConfigMetadata;
	}

	public ServiceInstanceConfigurer getServiceInstanceConfigurer() {
		return serviceInstanceConfigurer;
	}

	public void setServiceInstanceConfigurer(ServiceInstanceConfigurer serviceInstanceConfigurer) {
		this.serviceInstanceConfigurer = serviceInstanceConfigurer;
	}
}
