/*
 * Validates beans with a Bean Validation validator built in initialize() and records each
 * violation as a global error on a Spring Errors object. initialize must run before validate,
 * because the validator field is null until then. It resolves the provider through
 * OSGIValidationProviderResolver, uses Spring's constraint validator factory so validators get
 * autowired services, and adds the mapping stream supplied by CustomizationResourceService.
 * validateAnnotations separately checks custom-field proxies: it reads each getter annotated with
 * UniqueValue and reports an error when CustomFieldService already holds a Customizable with that
 * value.
 */
package com.galvedex.service.impl;

import com.pelvaro.cpbm.access.proxy.CustomProxy;
import citrix.cpbm.custom.field.annotation.UniqueValue;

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
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.MessageSource;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.ReflectionUtils;
import org.springframework.validation.Errors;
import org.springframework.validation.beanvalidation.SpringConstraintValidatorFactory;

/**
 * 
 * Implementation of BeanValidatorService 
 */
@Service("beanValidatorService")
public class BeanValidatorServiceImpl implements BeanValidatorService, CustomizationInitializerService {

    private static final Logger LOGGER = Logger.getLogger(BeanValidatorServiceImpl.class);

    /**
     * Assigned only by initialize; null before it runs.
     */
    private Validator validator;

    @Autowired
    private MessageSource messageSource;

    @Autowired
    private CustomizationResourceService customizationResourceService;

    @Autowired
    private CustomFieldService customFieldService;

    @Autowired
    private AutowireCapableBeanFactory beanFactory;

    /**
     * Standard constraint attributes left out of the message arguments; every other attribute of
     * the constraint becomes an argument.
     */
    private static final String[] CONSTRAINT_META_ATTRIBUTES = new String[] { "message", "payload",
            "groups", "flags" };

    /**
     * Used with REPLACE_PATTERN in formatMessage to strip braces, so the template "{my.key}"
     * becomes the message key "my.key".
     */
    private static final String[] SEARCH_PATTERN = new String[] { "{", "}" };

    private static final String[] REPLACE_PATTERN = new String[] { "", "" };

    private static final String UNIQUE_VALUE_MESSAGE = "com.pelvaro.tenant.custom.field.unique.value.message";

    @Override
    public void validate(Object bean, Errors errors) {
        LOGGER.debug("Enters Validate Method()");
        Set<ConstraintViolation<Object>> constraintViolations = validator.validate(bean);
        for (ConstraintViolation<Object> constraintViolation : constraintViolations) {
            createFieldError(constraintViolation, errors);
        }
        LOGGER.debug("Exits Validate Method()");
    }

    @Override
    public void validateAnnotations(List<Object> objectList, Errors errors) {
        for (Object bean : objectList) {
            findUniqueValueMethods(bean, errors);
        }
    }

    private void createFieldError(ConstraintViolation<Object> constraintViolation, Errors errors) {
        String message = null;
        // Argument 0 is always the invalid value, and the constraint's other attributes follow in
        // the attribute map's iteration order. A violation of a constraint with min=2 and max=5 on
        // "x" yields "x" followed by 2 and 5 in that order.
        List<Object> values = new ArrayList<Object>();
        values.add(constraintViolation.getInvalidValue());
        ConstraintDescriptor<?> constraintDescriptor = constraintViolation.getConstraintDescriptor();
        Map<String, Object> originalAttrMaps = constraintDescriptor.getAttributes();
        for (Map.Entry<String, Object> mapEntry : originalAttrMaps.entrySet()) {
            if (!ArrayUtils.contains(CONSTRAINT_META_ATTRIBUTES, mapEntry.getKey())) {
                values.add(mapEntry.getValue());
            }
        }
        // messageSource(fast fail) will fetch message from resource bundle and will throw
        // exception, if resource is not found.
        message = messageSource.getMessage(formatMessage(constraintViolation.getMessageTemplate()),
                values.toArray(), null);
        // reject records an object-level error keyed by the stripped template, with the resolved
        // text as the default message.
        errors.reject(formatMessage(constraintViolation.getMessageTemplate()), values.toArray(),
                message);
    }

    private String formatMessage(String message) {
        return StringUtils.replaceEach(message, SEARCH_PATTERN, REPLACE_PATTERN);
    }

    private void findUniqueValueMethods(Object obj, Errors errors) {
        // Only JDK dynamic proxies are checked; any other object passes with no checks. The
        // handler must be a CustomProxy, or the cast throws ClassCastException.
        if (Proxy.isProxyClass(obj.getClass())) {
            final CustomProxy invocationHandler = (CustomProxy) Proxy.getInvocationHandler(obj);
            final Class<?> clazz = invocationHandler.getTargetClass();
            ValidatorMethodCallback mc = new ValidatorMethodCallback();
            // Walks the target class and its superclasses, collecting every method the filter
            // accepts into the callback's list.
            ReflectionUtils.doWithMethods(clazz, mc,
                    new ReflectionUtils.MethodFilter() {

                        public boolean matches(Method m) {
                            return AnnotationUtils.findAnnotation(m, UniqueValue.class) != null;
                        }
                    });
            if (CollectionUtils.isNotEmpty(mc.getMethods())) {
                // The custom-field key is this prefix, a dot, and the field name.
                String fieldPrefix = CustomProxy.getCustomFieldPrefix(invocationHandler.getTarget()
                        .getClass());
                String fieldName = null;
                for (String methodName : mc.getMethods()) {
                    // Drops the first three characters, so a method named getTaxId gives field
                    // name "TaxId".
                    fieldName = methodName.substring(3); // Get the method name except get
                    // The value is cast to String, so a getter returning another type throws
                    // ClassCastException. If the reflective call fails, the value is null.
                    String value = (String) findGetterMethod(obj, clazz, fieldName); // Invoke the getter and
                                                                                     // get the value
                    String message = null;
                    Customizable customizable = customFieldService.findCustomizableByCustomField(
                            fieldPrefix + "." + fieldName, value);
                    // Any stored Customizable holding the same value for this field key counts as
                    // a clash and is reported as a global error.
                    if (customizable != null) {
                        message = messageSource.getMessage(UNIQUE_VALUE_MESSAGE,
                                new String[] { fieldName }, null);
                        errors.reject(UNIQUE_VALUE_MESSAGE, new String[] { fieldName }, message);
                    }
                }
            }
        }
    }

    /**
     * Looks up the public no-argument method "get" + name on targetClass and invokes it on obj.
     * Any reflection failure is printed to stderr and yields null.
     */
    private Object findGetterMethod(Object obj, Class<?> targetClass, String methodName) {
        Method m = null;
        Object value = null;
        try {
            m = targetClass.getMethod("get" + methodName);
            value = m.invoke(obj);
        } catch (SecurityException securityException) {
            securityException.printStackTrace();
        } catch (NoSuchMethodException noSuchMethodException) {
            noSuchMethodException.printStackTrace();
        } catch (IllegalArgumentException illegalArgumentException) {
            illegalArgumentException.printStackTrace();
        } catch (IllegalAccessException illegalAccessException) {
            illegalAccessException.printStackTrace();
        } catch (InvocationTargetException invocationTargetException) {
            invocationTargetException.printStackTrace();
        }
        return value;
    }

    /**
     * ReflectionUtils callback that collects the names of the methods passed to it, in visiting
     * order.
     */
    private class ValidatorMethodCallback implements ReflectionUtils.MethodCallback {

        private final List<String> methods = new LinkedList<String>();

        public void doWith(Method m) throws IllegalArgumentException, IllegalAccessException {
            methods.add(m.getName());
        }

        public List<String> getMethods() {
            return methods;
        }
    }

    @Override
    public void initialize() {
        LOGGER.debug("Validation-Initialization-starts");
        // The provider is located through OSGIValidationProviderResolver.
        Configuration<?> config = Validation.byDefaultProvider()
                .providerResolver(new OSGIValidationProviderResolver()).configure();
        // the constraint validators get their @Autowired services (UniqueValidator's ChannelService)
        config.constraintValidatorFactory(new SpringConstraintValidatorFactory(beanFactory));
        InputStream in = customizationResourceService.getValidationConfig();
        // The mapping must be added before buildValidatorFactory, because the factory is built
        // from the configuration as it stands at that point.
        config.addMapping(in);
        ValidatorFactory factory = config.buildValidatorFactory();
        validator = factory.getValidator();
        try {
            // The stream is closed only after the factory has been built; a close failure is
            // logged at debug level and otherwise ignored.
            in.close();
        } catch (IOException e) {
            LOGGER.debug("Validation-Initialization- Input stream closed failed.");
        }
        LOGGER.debug("Validation-Initialization-ends");

    }

}
