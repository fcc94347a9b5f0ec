/*
 * Validation provider resolver that offers CustomHibernateValidator as its only provider.
 */
package com.pelvaro.cpbm.validator.constraint.impl;

import com.pelvaro.cpbm.validator.custom.engine.CustomHibernateValidator;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ValidationProviderResolver;
import javax.validation.spi.ValidationProvider;

public class OSGIValidationProviderResolver implements ValidationProviderResolver {

	public List<ValidationProvider<?>> getValidationProviders() {
		// Each call returns a new list holding a new provider instance.
		List<ValidationProvider<?>> returnList = new ArrayList<ValidationProvider<?>>();
		returnList.add(new CustomHibernateValidator());
		return returnList;
	}
}
