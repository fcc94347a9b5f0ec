package com.pelvaro.cpbm.service.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field or method whose value is shown as a display attribute,
 * with an optional display name and sort order.
 */
@Inherited
@Target( { ElementType.METHOD, ElementType.FIELD } )
@Retention(RetentionPolicy.RUNTIME)
public @interface DisplayField {

    // A blank name makes the extractor fall back to the field name, or to the name derived from
    // the method.
    String displayName() default "";

    // Defaults to Integer.MAX_VALUE, so attributes without an explicit order can sort after those
    // that have one.
    int sortOrder()     default Integer.MAX_VALUE;

}
