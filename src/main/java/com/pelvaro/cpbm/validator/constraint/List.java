/*
 * Bean Validation constraint that ListValidator checks on fields and getters; runtime retention
 * lets the validator read it during validation.
 */
package com.pelvaro.cpbm.validator.constraint;

import com.pelvaro.cpbm.validator.constraint.impl.ListValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The annotated string, when not empty, must be one of the given values.
 */
@Documented
@Constraint(validatedBy = ListValidator.class)
@Target({ ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface List {

	// Key looked up in the validation message bundle when the check fails.
	String message() default "{com.pelvaro.cpbm.validator.constraint.List.message}";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};

	// Allowed strings; required, since it has no default.
	String[] value();
}
