/*
 * Routes calls on a dynamic proxy either to the wrapped entity's same-named public method or, when
 * the entity has no such method, to a string-valued custom field stored in the entity's custom
 * field map under the key "prefix.FieldName". The prefix comes from a static class-to-prefix map
 * keyed by the entity's runtime class. Getters on an unset field fall back to a @Default value
 * found on the matching setter of the proxied interface (targetClass). Setters store the value
 * together with a CustomField record flagged for encryption when @Encrypt is present. The services
 * and the prefix map are static, shared by every proxy, and filled in through the subclass's
 * static setters.
 */
package com.pelvaro.cpbm.access.proxy;

import citrix.cpbm.custom.field.annotation.Default;
import citrix.cpbm.custom.field.annotation.Encrypt;

import com.pelvaro.cpbm.access.Subscription;
import com.pelvaro.cpbm.access.Tenant;
import com.pelvaro.cpbm.access.User;
import com.galvedex.internal.service.CustomFieldService;
import com.galvedex.internal.service.SubscriptionService;
import com.galvedex.model.CustomField;
import com.galvedex.model.Customizable;
import com.galvedex.service.TenantService;
import com.galvedex.service.UserService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.core.annotation.AnnotationUtils;

public class AbstractCustomProxy implements InvocationHandler {

    protected static final Logger logger = Logger.getLogger(AbstractCustomProxy.class);
    /**
     * The wrapped entity: it is the reflection target for real methods and the owner of both
     * custom field maps that accessor calls read and write.
     */
    protected Customizable target;
    /**
     * The proxied access interface, not the entity's class; setter annotations are looked up here.
     */
    protected Class<?> targetClass;

    /**
     * Keyed by the entity's runtime class, because the lookup uses target.getClass(); an
     * unregistered class gives a null prefix and keys such as "null.Region".
     */
    protected static Map<Class<?>, String> customFieldPrefixMapping = new LinkedHashMap<Class<?>, String>(3);
    /**
     * Each array holds the single interface handed to Proxy.newProxyInstance for that entity kind.
     */
    protected static Class<?>[] tenantInterfaces = new Class<?>[] { Tenant.class };
    protected static Class<?>[] userInterfaces = new Class<?>[] { User.class };
    protected static Class<?>[] subscriptionInterfaces = new Class<?>[] { Subscription.class };
    protected static final String[] IGNORE_METHOD_LOGGING = new String[] { "hashCode",
            "equals" };
    /**
     * Static, so every proxy uses whatever instances were last set through the CustomProxy
     * setters.
     */
    protected static SubscriptionService subscriptionService;
    protected static UserService userService;
    protected static TenantService tenantService;
    protected static CustomFieldService customFieldService;

    @Override
    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
        Object result = null;
        try {
            Method targetMethod = null;
            // Intercepted by name alone, whatever the arguments, so callers can unwrap the proxy
            // to the raw entity.
            if (m.getName().equals("getObject")) {
                return target;
            }
            // Any interface method without a public counterpart on the entity's class, inherited
            // ones included, is treated as a custom field accessor.
            try {
                if (args != null) {
                    // With arguments, the entity method must match the interface method's exact
                    // parameter types.
                    Class<?>[] methodParamTypeArray = m.getParameterTypes();
                    if (methodParamTypeArray != null)
                        targetMethod = target.getClass().getMethod(m.getName(),
                                methodParamTypeArray);
                } else {
                    // Java passes null args for a no-argument call, so only the name is needed
                    // here.
                    targetMethod = target.getClass().getMethod(m.getName());
                }
            } catch (NoSuchMethodException nsme) {
                /* Assume this method is not on target POJO class, but is a custom field. */
                return handleCustomFields(m, args, proxy);
            }
            if (targetMethod != null) {
                result = targetMethod.invoke(target, args);
            }

        } catch (InvocationTargetException e) {
            // Unwraps so the caller sees the entity method's own exception rather than the
            // reflection wrapper.
            throw e.getTargetException();
        } catch (Exception e1) {
            logger.error(e1);
            // Other failures, including errors raised while handling custom fields, are logged and
            // rethrown carrying only the message, without the cause.
            throw new RuntimeException(e1.getMessage());
        }
        return result;
    }

    /**
     * The field name is the method name minus "is", "get" or "set", with its capitalization kept;
     * with prefix "t", isActive reads key "t.Active" and setRegion writes "t.Region".
     */
    private String handleCustomFields(Method m, Object[] args, Object proxy) {
        String prefix = customFieldPrefixMapping.get(target.getClass());
        Map<String, String> customFields = target.getCustomFieldMap();
        Map<String, CustomField> customFieldInfo = target.getCustomFieldInfo();
        // Assume the method parameter is of the format getXXXX, isXXXX or
        // setYYYY
        String fieldName = null;

        // Names with none of the three prefixes leave fieldName null, match neither branch below
        // and return null.
        if (m.getName().startsWith("is")) {
            fieldName = m.getName().substring(2);
        } else if (m.getName().startsWith("get") || m.getName().startsWith("set")) {
            fieldName = m.getName().substring(3);
        }
        CustomField customField = null;
        String customFieldName = prefix + "." + fieldName;
        if (m.getName().startsWith("is") || m.getName().startsWith("get")) {
            String currentValue = customFields.get(customFieldName);
            /*
             * Check for Default annotation to check if someone has defined it on the method
             * that is invoked. Set the method as *set*
             */
            if (currentValue == null) {
                // set the default value if annotated
                customField = checkAndSetCustomFieldValue(proxy, m, prefix, fieldName,
                        customFieldName, currentValue, 0);
                // A non-null record means a @Default value existed; the default is returned, while
                // the stored string stays as read.
                if (customField != null) {
                    customFields.put(customFieldName, currentValue);
                    customFieldInfo.put(customFieldName, customField);
                    return customField.getValue();
                }
            }
            return currentValue;
        } else if (m.getName().startsWith("set")) {
            // The first argument is cast to String, so a setter taking another type throws a
            // ClassCastException that invoke wraps.
            String currentValue = (String) args[0];
            customField = checkAndSetCustomFieldValue(proxy, m, prefix, fieldName,
                    customFieldName, currentValue, 1);
            // The value and the record are stored even when null; the record is null when there is
            // neither a value nor a default.
            customFields.put(customFieldName, currentValue);
            customFieldInfo.put(customFieldName, customField);
        }

        // Setters and unrecognised names return null, which the proxy hands back to the caller.
        return null;
    }

    /**
     * oper 0 marks a getter call and 1 a setter call; a record is built only when the value, or
     * the default that replaces a null value, is non-null.
     */
    private CustomField checkAndSetCustomFieldValue(Object proxy, Method m, String prefix,
            String fieldName, String customFieldName, String currentValue, int oper) {
        CustomField customField = null;
        // check if value is annotated with Default
        if (currentValue == null) {
            currentValue = checkIfAnnotatedDefault(proxy, m, oper, fieldName, customFieldName);
        }
        // Set the value of custom field only if the custom field has
        // a value
        if (currentValue != null) {
            boolean encrypt = checkIfAnnotatedEncrypt(proxy, m, oper, fieldName, customFieldName);
            customField = new CustomField(prefix, customFieldName, currentValue, target, encrypt);

        }
        return customField;
    }

    private String checkIfAnnotatedDefault(Object proxy, Method method, int oper, String fieldName,
            String customFieldName) {
        String defaultValue = null;
        Method targetMethod = method;
        // A getter has no annotations of its own to use, so it reads the setter on targetClass
        // that takes the getter's return type; getRegion returning String looks up
        // setRegion(String).
        if (oper == 0) {
            /*
             * If we have an annotation on the setter, but no value is set, return the default
             * value
             */
            targetMethod = findSetterMethod(method.getReturnType(), "set" + fieldName);

        }
        if (targetMethod != null) {
            Default annotation = (Default) AnnotationUtils.findAnnotation(targetMethod,
                    Default.class);
            if (annotation != null) {
                defaultValue = (String) AnnotationUtils.getValue(annotation, "value");
            }
        }
        return defaultValue;
    }

    private boolean checkIfAnnotatedEncrypt(Object proxy, Method method, int oper, String fieldName,
            String customFieldName) {
        Method targetMethod = method;
        if (oper == 0) {
            /* For a getter, look for an @Encrypt annotation on the matching setter */
            targetMethod = findSetterMethod(method.getReturnType(), "set" + fieldName);

        }
        if (targetMethod == null) {
            return false;
        }
        Encrypt annotation = (Encrypt) AnnotationUtils.findAnnotation(targetMethod, Encrypt.class);
        if (annotation == null) {
            return false;
        }
        return true;

    }

    /**
     * Returns null when the setter is missing or reflection is refused; both cases are logged at
     * debug level only.
     */
    private Method findSetterMethod(Class<?> inputType, String methodName) {
        Method m = null;
        try {
            m = targetClass.getMethod(methodName, inputType);
        } catch (SecurityException e) {
            logger.debug(e);
        } catch (NoSuchMethodException e) {
            logger.debug(e);
        }
        return m;
    }

}
