package com.pelvaro.cpbm.service.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used to override the mapping of class 
 * fields to the DTO attributes at the API layer.  It can be 
 * added as a method level annotation and the value of the 
 * attribute added to the DTO will be the result of invoking
 * that method.  
 */
@Inherited
@Target( { ElementType.METHOD, ElementType.FIELD } )
@Retention(RetentionPolicy.RUNTIME)
public @interface DTOField {

}
