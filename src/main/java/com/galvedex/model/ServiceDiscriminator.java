package com.galvedex.model;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.DiscriminatorOptions;

/**
 * A named discriminator that a service defines for its usage and resources (a usage type's
 * discriminator, a resource component's discriminator, or a filter). Mediation rules match usage
 * attribute values against it.
 */
@Entity
@Table(name = "service_discriminators")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "discriminator_type", discriminatorType = DiscriminatorType.STRING)
@DiscriminatorOptions(force = true)
public abstract class ServiceDiscriminator extends EntityBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Every subtype lives in service_discriminators, told apart by discriminator_type. force =
	 * true adds the type condition to every query, even on this root class, so rows with an
	 * unmapped type are left out.
	 */
	private String discriminatorName;

	/**
	 * Holds the Service entity itself, joined on target_service_id. This is apart from any
	 * owning-service column a subtype adds.
	 */
	@ManyToOne
	@JoinColumn(name = "target_service_id")
	private Service targetServiceId;

	public String getDiscriminatorName() {
		return discriminatorName;
	}

	public void setDiscriminatorName(String discriminatorName) {
		this.discriminatorName = discriminatorName;
	}

	public Service getTargetServiceId() {
		return targetServiceId;
	}

	public void setTargetServiceId(Service targetServiceId) {
		this.targetServiceId = targetServiceId;
	}
}
