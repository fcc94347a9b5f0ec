package com.pelvaro.cpbm.validator.constraint;

import com.pelvaro.cpbm.validator.constraint.impl.UniqueValidator;
import com.pelvaro.cpbm.validator.constraint.impl.UniqueValidatorField;
import com.pelvaro.cpbm.validator.constraint.impl.UniqueValidatorModel;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The annotated value (a UniqueValueObject) must not be taken by another object of the given model
 * in the given field, such as a channel's code, name or FQDN prefix.
 */
@Documented
@Constraint(validatedBy = UniqueValidator.class)
@Target({ ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Unique {

	String message() default "{com.pelvaro.cpbm.validator.constraint.Unique.message}";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};

	// Which model's lookups run; UniqueValidator checks only CHANNEL, so with any other value
	// every value passes.
	UniqueValidatorModel modelBean();

	// The field of that model the value must be unique in; for channels this is CODE, NAME or
	// FQDN_PREFIX.
	UniqueValidatorField uniqueFieldName();
}
