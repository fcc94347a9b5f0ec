/*
 * Declares validation of a single bean, or of a list of beans by their annotations, with problems
 * written into a Spring Errors object rather than returned.
 */
package com.galvedex.service;

import java.util.List;

import org.springframework.validation.Errors;

public interface BeanValidatorService {

    public void validate(Object bean, Errors errors);
    
    public void validateAnnotations(List<Object> beans, Errors errors);

}
