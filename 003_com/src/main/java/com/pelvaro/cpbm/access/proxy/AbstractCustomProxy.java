/*
 * Acts as the invocation handler behind the dynamic access-interface proxies, passing each call to
 * a wrapped Customizable model object or, when the model has no such method, treating it as a read
 * or write of a custom field. invoke looks the method up by name and parameter types on the
 * model's runtime class. Misses go to handleCustomFields, which builds a key from the class's
 * registered prefix and the property name and reads or updates the model's custom field maps.
 * Defaults and encryption come from @Default and @Encrypt annotations on setters of the proxied
 * interface.
 */
package com.pelvaro.cpbm.access.proxy;

import citrix.cpbm.custom.field.annotation.Default;
import citrix.cpbm.custom.field.annotation.Encrypt;

import com.galvedex.model.CustomField;
import com.galvedex.model.Customizable;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.springframework.core.annotation.AnnotationUtils;

public class AbstractCustomProxy implements InvocationHandler  {
	private static final Logger logger = Logger.getLogger( AbstractCustomProxy.class );

	protected Customizable target;
	protected Class<?> targetClass;

	/**
	 * Shared by every proxy and filled through CustomProxy.addCustomFieldMapping. It is keyed by
	 * the model's runtime class, so a prefix must be registered under that exact class before
	 * custom fields of that class are read or written.
	 */
	protected static Map<Class<?>, String> customFieldPrefixMapping = new LinkedHashMap<Class<?>, String>(3);

	protected static Class<?>[] tenantInterfaces = {  com.pelvaro.cpbm.access.Tenant.class };

	protected static Class<?>[] userInterfaces = {  com.pelvaro.cpbm.access.User.class };

	protected static Class<?>[] subscriptionInterfaces = {  com.pelvaro.cpbm.access.Subscription.class };

	protected static final String[] IGNORE_METHOD_LOGGING = { "hashCode", "equals" };

	/**
	 * Calls the model's own methods reflectively and returns their result. Any method the model
	 * lacks is answered from its custom fields instead.
	 */
	public Object invoke(Object proxy, Method m, Object[] args)
			throws Throwable {
		Object result = null;
		try {
			Method targetMethod = null;

			// Gives callers the unwrapped model object behind the proxy.
			if (m.getName().equals("getObject")) {
				return target;
			}

			try {
				if ( args != null ) {
					Class<?>[] methodParamTypeArray = m.getParameterTypes();
					if (methodParamTypeArray != null) {
						targetMethod = target.getClass().getMethod(m.getName(), methodParamTypeArray);
					}
				} else {
					targetMethod = target.getClass().getMethod(m.getName());
				}
			} catch ( NoSuchMethodException nsme ) {
				return handleCustomFields(m, args, proxy);
			}

			if (targetMethod != null) {

				if ( !ArrayUtils.contains( IGNORE_METHOD_LOGGING, m.getName())) {
				}

				result = targetMethod.invoke(target, args);
			}

		} catch (InvocationTargetException e) {
			// Rethrows the model method's own exception so callers see it unwrapped. Other
			// reflection failures are logged and rethrown as RuntimeException carrying only the
			// message.
			throw e.getTargetException();
		} catch (Exception e) {
			logger.error(e);
			throw new RuntimeException(e.getMessage());
		}

		return result;
	}


	/**
	 * The key is prefix, a dot, then the method name without is/get/set. For example, getRegion on
	 * a class mapped to "tenant" uses "tenant.Region". Names with none of these prefixes fall
	 * through and return null.
	 */
	private String handleCustomFields(Method m, Object[] args, Object proxy) {
		String prefix = customFieldPrefixMapping.get(target.getClass());
        Map<String, String> customFields = target.getCustomFieldMap();
        Map<String, CustomField> customFieldInfo = target.getCustomFieldInfo();

        // get field name as per method name. strip is/get/set and field.property is prepended
    	String fieldName = null;
    	if ( m.getName().startsWith("is") ) {
    		fieldName = m.getName().substring(2);
    	} else if ( m.getName().startsWith("get") ||  m.getName().startsWith("set") ) {
    		fieldName = m.getName().substring(3);
    	}

        String customFieldName =  prefix + "." + fieldName;

		if (m.getName().startsWith("is") || m.getName().startsWith("get")) {
			String currentValue = customFields.get(customFieldName);
			if (currentValue == null) {
				CustomField customField = checkAndSetCustomFieldValue(
					proxy, m, prefix, fieldName, customFieldName, currentValue, 0);
				if ( customField != null ) {
					customFields.put(customFieldName, currentValue);
					customFieldInfo.put(customFieldName, customField);
					return customField.getValue();
				}
			}
			return currentValue;

		} else if (m.getName().startsWith("set")) {

			// The map records the value as passed. The CustomField built from it, or from a
			// @Default when the value is null, goes to the info map; it is null when neither
			// yields a value.
			String currentValue = (String) args[0];

			CustomField customField = checkAndSetCustomFieldValue(
					proxy, m, prefix, fieldName, customFieldName, currentValue, 1);
			customFields.put(customFieldName, currentValue);
			customFieldInfo.put(customFieldName, customField);
		}

		return null;
	}

	/**
	 * oper 0 is a read and 1 is a write. The default is consulted only for a missing value, and
	 * the encrypt flag only once a value exists.
	 */
	private CustomField checkAndSetCustomFieldValue(Object proxy, Method m, String prefix, String fieldName, String customFieldName, String currentValue, int oper) {
		CustomField customField = null;
		if ( currentValue == null ) {
			currentValue = checkIfAnnotatedDefault(proxy, m, oper, fieldName, customFieldName);
		}

		if ( currentValue != null ) {
			boolean encrypt = checkIfAnnotatedEncrypt(proxy, m, oper, fieldName, customFieldName);

			customField = new CustomField(prefix, customFieldName, currentValue, target, encrypt);
		}

		return customField;
	}

	private String checkIfAnnotatedDefault(Object proxy, Method method,
			int oper, String fieldName, String customFieldName) {

		String defaultValue = null;
		Method targetMethod = method;

		if (oper == 0) {
			// For reads, the annotations are looked up on the matching setter of the proxied
			// interface. A getter getRegion returning String is checked through setRegion(String).
			targetMethod = findSetterMethod(method.getReturnType(), "set"+fieldName);
		}

		if (targetMethod != null) {
			Default annotation = AnnotationUtils.findAnnotation(targetMethod, Default.class);
			if ( annotation != null ) {
				defaultValue = (String) AnnotationUtils.getValue(annotation, "value");
			}
		}

		return defaultValue;
	}

	private boolean checkIfAnnotatedEncrypt(Object proxy, Method method,
			int oper, String fieldName, String customFieldName) {

		Method targetMethod = method;

		if (oper == 0) {
			targetMethod = findSetterMethod(method.getReturnType(), "set"+fieldName);
		}

		if (targetMethod == null) {
			return false;
		}

		Encrypt annotation = AnnotationUtils.findAnnotation(targetMethod, Encrypt.class);
		if ( annotation == null ) {
			return false;
		}

		return true;
	}

	/**
	 * Returns null, logging at debug level, when the interface has no such public method.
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
