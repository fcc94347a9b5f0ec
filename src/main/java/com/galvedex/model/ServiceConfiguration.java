/*
 * Stores one named string value that is tied to a service, to the metadata definition it fills in,
 * and to the configurer that owns it. The configurer is a polymorphic link kept in two columns: a
 * type string and a long id, read eagerly with the row.
 */
package com.galvedex.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Any;
import org.hibernate.annotations.AnyMetaDef;
import org.hibernate.annotations.MetaValue;

/**
 * A configuration value of a service, set by a ServiceConfigurer for one of the service's metadata
 * properties (such as the "EDITOR" of its account configuration).
 */
@Entity
@Table(name = "service_configurations")
public class ServiceConfiguration extends EntityBase {

	private static final long serialVersionUID = 1L;

	private String name;

	/**
	 * The value may be up to 4000 characters, matching the declared column length.
	 */
	@Column(length = 4000)
	private String value;

	@Temporal(TemporalType.TIMESTAMP)
	private Date updatedAt;

	@ManyToOne
	@JoinColumn(name = "service_id")
	private Service service;

	/**
	 * Typed as the base metadata class, so any of its mapped subclasses can be referenced here,
	 * for example a ServiceConfigurationMetadata (discriminator SERVICE).
	 */
	@ManyToOne
	@JoinColumn(name = "service_config_metadata_id")
	private BaseServiceConfigurationMetadata serviceConfigMetadata;

	/**
	 * "Service" is the only meta value listed, so the type column can name only the Service
	 * entity. A configurer of any other class has no value to be written under.
	 */
	@Any(metaColumn = @Column(name = "service_configurer_type"), fetch = FetchType.EAGER)
	@AnyMetaDef(idType = "long", metaType = "string", metaValues = { @MetaValue(value = "Service", targetEntity = Service.class) })
	@JoinColumn(name = "service_configurer_id")
	private ServiceConfigurer serviceConfigurer;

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

	public Date getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(Date updatedAt) {
		this.updatedAt = updatedAt;
	}

	public Service getService() {
		return service;
	}

	public void setService(Service service) {
		this.service = service;
	}

	public BaseServiceConfigurationMetadata getServiceConfigMetadata() {
		return serviceConfigMetadata;
	}

	public void setServiceConfigMetadata(BaseServiceConfigurationMetadata serviceConfigMetadata) {
		this.serviceConfigMetadata = serviceConfigMetadata;
	}

	public ServiceConfigurer getServiceConfigurer() {
		return serviceConfigurer;
	}

	public void setServiceConfigurer(ServiceConfigurer serviceConfigurer) {
		this.serviceConfigurer = serviceConfigurer;
	}
}
