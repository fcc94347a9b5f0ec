/*
 * Bean Validation check that a date lies strictly between a start date and an end date, both
 * parsed with the annotation's format when the validator is initialized.
 */
package com.pelvaro.cpbm.validator.constraint.impl;

import com.pelvaro.cpbm.validator.constraint.DateRange;
import com.galvedex.utils.DateUtils;

import java.util.Date;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class DateRangeValidator implements ConstraintValidator<DateRange, Date> {

	private Date startDate;
	private Date endDate;

	@Override
	public void initialize(DateRange constraintAnnotation) {
		startDate = DateUtils.parseDate(constraintAnnotation.format(), constraintAnnotation.startDate());
		endDate = DateUtils.parseDate(constraintAnnotation.format(), constraintAnnotation.endDate());
		// If either parsed bound is null, initialization throws.
		validateParamters();
	}

	private void validateParamters() {
		if (startDate == null || endDate == null){
			throw new IllegalArgumentException("Missing Parameters Start Date or End Date.");
		}
	}

	@Override
	public boolean isValid(Date dateToValidate, ConstraintValidatorContext constraintValidatorContext) {
		if (dateToValidate == null){
			return false;
		}

		// Both bounds are exclusive, so a date equal to the start or the end fails. A null date
		// fails as well.
		return dateToValidate.before(endDate) && dateToValidate.after(startDate);
	}
}
