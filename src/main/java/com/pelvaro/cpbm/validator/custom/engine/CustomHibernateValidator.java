/*
 * Hibernate Validator provider whose buildValidatorFactory returns a CustomValidatorFactoryImpl
 * built from the given configuration state.
 */
package com.pelvaro.cpbm.validator.custom.engine;

import javax.validation.ValidatorFactory;
import javax.validation.spi.ConfigurationState;

import org.hibernate.validator.HibernateValidator;

public class CustomHibernateValidator extends HibernateValidator {
	public ValidatorFactory buildValidatorFactory(
			ConfigurationState configurationState) {

		return new CustomValidatorFactoryImpl(configurationState);
	}
}
