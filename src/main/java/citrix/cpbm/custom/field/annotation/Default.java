package citrix.cpbm.custom.field.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The default value of a custom field, given on its setter in an access interface; a getter reads it while the field has no value.
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Default {

	/**
	 * Given as text whatever the field's type, since the getter reads it as the stored value.
	 */
	String value();
}
