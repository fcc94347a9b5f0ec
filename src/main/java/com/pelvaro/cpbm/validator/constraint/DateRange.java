package com.pelvaro.cpbm.validator.constraint;

import com.pelvaro.cpbm.validator.constraint.impl.DateRangeValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The annotated date must lie strictly between startDate and endDate, both written in the given
 * date format (a SimpleDateFormat pattern).
 */
@Documented
@Constraint(validatedBy = DateRangeValidator.class)
@Target({ ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface DateRange {

	// The braces make this a key looked up in the validation messages, not literal text.
	String message() default "{com.pelvaro.cpbm.validator.constraint.DateRange.message}";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};

	// Required, with no default. Both bounds are parsed with this pattern, for example yyyy-MM-dd.
	String format();

	String startDate() default "";

	String endDate() default "";
}
