/*
 * Bean Validation check that a string is one of the values listed in its constraint annotation.
 */
package com.pelvaro.cpbm.validator.constraint.impl;

import com.pelvaro.cpbm.validator.constraint.List;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class ListValidator implements ConstraintValidator<List, String> {

    private String[] checkConstraintList;

    @Override
    public void initialize(List List) {
        checkConstraintList = List.value();
        validateParameters();
    }

    private void validateParameters() {
        // An annotation with no values throws at initialization.
        if (ArrayUtils.isEmpty(checkConstraintList)){
            throw new IllegalArgumentException("Atleast one check constraint is required.");}
    }

    @Override
    public boolean isValid(String field, ConstraintValidatorContext constraintValidatorContext) {
        // Null and empty strings pass. Any other value must equal a listed value exactly, so the
        // match is case-sensitive.
        if (StringUtils.isEmpty(field)){
            return true;}
        return ArrayUtils.contains(checkConstraintList, field);
    }
}
