package com.galvedex.model;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * A property of the account configuration that a service declares (the definition xml's account
 * configuration section), including the synthetic "EDITOR" entry.
 */
@Entity
@DiscriminatorValue("ACCOUNT_CONFIGURATION")
public class AccountConfigurationServiceConfigMetadata extends BaseServiceConfigurationMetadata {

	/**
	 * This class adds no fields; rows of this kind are told apart by the ACCOUNT_CONFIGURATION
	 * discriminator value.
	 */
	private static final long serialVersionUID = 1L;
}
