package com.galvedex.model;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * A configuration property of a service's instances (the definition xml's configuration section),
 * with its default value.
 */
@Entity
@DiscriminatorValue("SERVICE")
public class ServiceConfigurationMetadata extends BaseServiceConfigurationMetadata {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept as text whatever the property's type. Only this metadata subtype declares it.
	 */
	private String defaultVal;

	public String getDefaultVal() {
		return defaultVal;
	}

	public void setDefaultVal(String defaultVal) {
		this.defaultVal = defaultVal;
	}
}
