package com.pelvaro.cpbm.validator.custom.engine;

import javax.validation.spi.ConfigurationState;

import org.hibernate.validator.internal.engine.ValidatorFactoryImpl;

/**
 * The validator factory that CustomHibernateValidator builds: Hibernate Validator's own factory,
 * made from the configuration (and constraint mappings) it is given.
 */
public class CustomValidatorFactoryImpl extends ValidatorFactoryImpl {

	/**
	 * Passes the configuration on unchanged; all behaviour is that of Hibernate Validator's own
	 * factory.
	 */
	public CustomValidatorFactoryImpl(ConfigurationState configurationState) {
		super(configurationState);
	}
}
