/*
 * Runs Bean Validation over beans and turns each constraint violation into a Spring field error,
 * and separately checks proxied custom-field beans for values that another record already holds.
 * initialize must run before validate, because it builds the shared Validator from the default
 * provider plus the constraint mapping stream from the customization resource service. validate
 * derives a field prefix from the proxy target class, runs the validator, and passes each
 * violation to createFieldError. createFieldError resolves the message through the MessageSource,
 * using the invalid value and the constraint's own attributes as arguments. validateAnnotations
 * instead walks the UniqueValue-annotated methods of each proxy target and records a global error
 * for each value the custom-field service finds.
 */
package com.galvedex.service.impl;

import citrix.cpbm.custom.field.annotation.UniqueValue;

import com.pelvaro.cpbm.access.Subscription;
import com.pelvaro.cpbm.access.Tenant;
import com.pelvaro.cpbm.access.User;
import com.pelvaro.cpbm.access.proxy.CustomProxy;
import com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService;
import com.pelvaro.cpbm.validator.constraint.impl.OSGIValidationProviderResolver;
import com.galvedex.internal.service.CustomFieldService;
import com.galvedex.internal.service.CustomizationInitializerService;
import com.galvedex.model.Customizable;
import com.galvedex.service.BeanValidatorService;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.Configuration;
import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;
import javax.validation.metadata.ConstraintDescriptor;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.validation.Errors;

/**
 * <p>
 * It provides the methods for performing the validations using the Java built-in validation methods.
 * </p>
 * 
 */
@Service("beanValidatorService")
public class BeanValidatorServiceImpl implements BeanValidatorService, CustomizationInitializerService {

    private static final Logger logger = Logger.getLogger(BeanValidatorServiceImpl.class);
    /**
     * Stays null until initialize runs, so validate needs initialize to have been called first.
     */
    private Validator validator;

    @Autowired
    private MessageSource messageSource;

    @Autowired
    private CustomizationResourceService customizationResourceService;

    @Autowired
    private CustomFieldService customFieldService;

    /**
     * Attribute names left out of the message arguments; every other constraint attribute, such as
     * min and max of a size constraint, becomes an argument after the invalid value.
     */
    private static final String[] CONSTRAINT_META_ATTRIBUTES = { "message", "payload", "groups", "flags" };
    /**
     * Paired with REPLACE_PATTERN in formatMessage so each brace is replaced by an empty string,
     * turning "{a.b}" into "a.b".
     */
    private static final String[] SEARCH_PATTERN = new String[] { "{", "}" };
    private static final String[] REPLACE_PATTERN = new String[] { "", "" };

    /**
     * Message code for the global duplicate-value error; its single argument is the field name.
     */
    private static final String UNIQUE_VALUE_MESSAGE = "com.pelvaro.tenant.custom.field.unique.value.message";

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate(Object bean, Errors errors) {

        logger.debug("Enters Validate Method()");
        // The prefix is computed once and put before every violation's property path, so a
        // violation on "name" of a proxied User target is rejected as "user.name".
        String fieldNamePrefix = getFieldNamePrefix(bean);
        // An empty result set adds no errors, leaving the Errors object as it was.
        Set<ConstraintViolation<Object>> constraintViolations = validator.validate(bean);

        for (ConstraintViolation<Object> constraintViolation : constraintViolations) {
            createFieldError(constraintViolation, errors, fieldNamePrefix);
        }
        logger.debug("Exits Validate Method()");

    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public void validateAnnotations(List<Object> objectList, Errors errors) {

        // Beans that are not JDK proxies pass through findUniqueValueMethods without any check.
        for (Object bean : objectList) {
            findUniqueValueMethods(bean, errors);
        }
    }

    /**
     * Creates the message for field validation error
     * @param constraintViolation the constraint violation state
     * @param errors the error object
     * @param prefix the prefix value
     */
    private void createFieldError(ConstraintViolation<Object> constraintViolation, Errors errors, String prefix) {

        // Build overall field error
        String message = null;
        // Argument order: index 0 is the rejected value, followed by the non-meta attributes in
        // the descriptor map's iteration order, so a message's {0} shows the invalid value.
        List<Object> values = new ArrayList<Object>();

        // The property path string, for example "value" or a nested "owner.name", becomes the
        // field part of the rejected path.
        String fieldName = constraintViolation.getPropertyPath().toString();
        values.add(constraintViolation.getInvalidValue());

        ConstraintDescriptor<?> constraintDescriptor = constraintViolation.getConstraintDescriptor();

        Map<String, Object> originalAttrMaps = constraintDescriptor.getAttributes();

        for (Map.Entry<String, Object> mapEntry : originalAttrMaps.entrySet()) {
            // skip Validation meta attributes
            if (!ArrayUtils.contains(CONSTRAINT_META_ATTRIBUTES, mapEntry.getKey())) {
                values.add(mapEntry.getValue());
            }
        }

        // The brace-stripped template serves as the message code; with no default message given,
        // this overload of getMessage throws NoSuchMessageException when the code is not defined.
        message = messageSource.getMessage(formatMessage(constraintViolation.getMessageTemplate()), values.toArray(), null);

        // Create a new single error object for the field
        String fieldNamePrefix = prefix;
        // The same code and arguments go to rejectValue along with the resolved text as the
        // default message, so the error can be resolved again later.
        errors.rejectValue(fieldNamePrefix + fieldName, formatMessage(constraintViolation.getMessageTemplate()),
                values.toArray(), message);

    }

    /**
     * Strips the braces from a message template to get the error code.
     * @param message the message template
     * @return the message after formatting.
     */
    private String formatMessage(String message) {
        String errorCode = StringUtils.replaceEach(message, SEARCH_PATTERN, REPLACE_PATTERN);
        return errorCode;
    }

    /**
     *Uses object value and object type to find the custom field method values.
     * @param obj the proxy object
     * @param errors the error object
     */
    private void findUniqueValueMethods(Object obj, Errors errors) {

        // Sets the error message if value is not unique otherwise no need to show error message.
        if (Proxy.isProxyClass(obj.getClass())) {
            // The cast requires every proxy reaching this point to use a CustomProxy handler; any
            // other handler type raises ClassCastException.
            CustomProxy invocationHandler = (CustomProxy) Proxy.getInvocationHandler(obj);
            Class<?> clazz = invocationHandler.getTargetClass();

            ValidatorMethodCallback mc = new ValidatorMethodCallback();

            // doWithMethods visits the methods of the target class and its superclasses, and the
            // filter keeps those on which findAnnotation finds UniqueValue, including through
            // overridden declarations.
            ReflectionUtils.doWithMethods(clazz, mc, new ReflectionUtils.MethodFilter() {
                public boolean matches(Method m) {
                    return AnnotationUtils.findAnnotation(m, UniqueValue.class) != null;
                }
            });

            if (CollectionUtils.isNotEmpty(mc.getMethods())) {
                // The custom-field prefix comes from the runtime class of the proxy's target, and
                // each lookup key is built as prefix + "." + field name.
                String fieldPrefix = CustomProxy.getCustomFieldPrefix(invocationHandler.getTarget().getClass());
                String fieldName = null;

                for (String methodName : mc.getMethods()) {
                    // Drops the first three characters of the method name, so "getCode" gives
                    // "Code", and findGetterMethod then calls "getCode" again; a name shorter than
                    // three characters throws.
                    fieldName = methodName.substring(3);
                    // The getter result is cast to String, so a non-String value fails with
                    // ClassCastException, while a failed lookup yields null.
                    String value = (String) findGetterMethod(obj, clazz, fieldName);
                    String message = null;
                    // A non-null Customizable means the value is already in use, so a global error
                    // (not tied to a field) is added once for each such field.
                    Customizable customizable = customFieldService.findCustomizableByCustomField(fieldPrefix + "." + fieldName, value);
                    if (customizable != null) {
                        message = messageSource.getMessage(UNIQUE_VALUE_MESSAGE, new String[] { fieldName }, null);
                        errors.reject(UNIQUE_VALUE_MESSAGE, new String[] { fieldName }, message);
                    }
                }
            }
        }
    }

    /**
     *Uses object value, target class type and method name to find the getter value.
     * @param obj the proxy object
     * @param targetClass the target type
     * @param methodName the getter name without the "get" prefix
     * @return the extracted value
     */
    private Object findGetterMethod(Object obj, Class<?> targetClass, String methodName) {

        Method m = null;
        Object value = null;

        try {
            // getMethod only finds public methods, inherited ones included; invoking it on the
            // proxy routes the call through the CustomProxy handler.
            m = targetClass.getMethod("get" + methodName);
            // Every reflection failure below is only logged at debug level and the method returns
            // null.
            value = m.invoke(obj);
        } catch (SecurityException e) {
            logger.debug(e);
        } catch (NoSuchMethodException e) {
            logger.debug(e);
        } catch (IllegalArgumentException e) {
            logger.debug(e);
        } catch (IllegalAccessException e) {
            logger.debug(e);
        } catch (InvocationTargetException e) {
            logger.debug(e);
        }
        return value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize() {

        logger.debug("Validation-Initialization-starts");
        // The default provider is located through the OSGi-aware resolver rather than through the
        // standard lookup.
        Configuration<?> config = Validation.byDefaultProvider().providerResolver(new OSGIValidationProviderResolver())
                .configure();
        InputStream in = customizationResourceService.getValidationConfig();
        // The mapping stream is read when the factory is built, which is why the stream is closed
        // only after buildValidatorFactory.
        config.addMapping(in);
        ValidatorFactory factory = config.buildValidatorFactory();
        validator = factory.getValidator();
        try {
            // A failed close is only logged, because the validator has already been assigned by
            // then.
            in.close();
        } catch (IOException e) {
            logger.debug("Validation-Initialization- Input stream closed failed.", e);
        }
        logger.debug("Validation-Initialization-ends");
    }

    /*Helper class to extract the annotated methods from a given Class */
    private class ValidatorMethodCallback implements ReflectionUtils.MethodCallback {

        /**
         * Collects method names rather than Method objects, in the order in which doWithMethods
         * visits them.
         */
        private final List<String> methods = new LinkedList<String>();

        public void doWith(Method m) throws IllegalArgumentException, IllegalAccessException {
            methods.add(m.getName());
        }

        public List<String> getMethods() {
            return methods;
        }
    }

    /**
     * Gives the errors-path prefix for proxied targets, testing User, then Tenant, then
     * Subscription, so a class assignable to more than one of them gets the first match; a
     * non-proxy or any other target class gets "".
     */
    private String getFieldNamePrefix(Object bean) {

        if (Proxy.isProxyClass(bean.getClass())) {
            CustomProxy invocationHandler = (CustomProxy) Proxy.getInvocationHandler(bean);
            Class<?> clazz = invocationHandler.getTargetClass();
            if (ClassUtils.isAssignable(User.class, clazz)) {
                return "user.";
            } else if (ClassUtils.isAssignable(Tenant.class, clazz)) {
                return "tenant.";
            } else if (ClassUtils.isAssignable(Subscription.class, clazz)) {
                return "subscription.";
            }
        }
        return "";
    }
}
