package com.galvedex.model;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * A property of the account controls that a service declares (the definition xml's account controls
 * section); account types set their values per service instance.
 */
@Entity
@DiscriminatorValue("ACCOUNT_CONTROL")
public class AccountControlServiceConfigMetadata extends BaseServiceConfigurationMetadata {

	/**
	 * This class adds no fields; rows of this kind are told apart by the ACCOUNT_CONTROL
	 * discriminator value.
	 */
	private static final long serialVersionUID = 1L;
}
