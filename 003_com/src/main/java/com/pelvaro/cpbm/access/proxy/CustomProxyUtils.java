/*
 * Reflection helpers that find annotated methods and turn their names into custom field keys. They
 * use the same is/get/set stripping and prefix scheme as the proxy handler, so the keys match the
 * entries in the model's custom field map.
 */
package com.pelvaro.cpbm.access.proxy;

import citrix.cpbm.custom.field.annotation.Searchable;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ReflectionUtils;

public class CustomProxyUtils {

	/**
	 * Spring's doWithMethods walks the class hierarchy. Each method whose annotation
	 * findAnnotation locates is passed to the collector, and the collected methods are returned in
	 * visit order.
	 */
	public static List<Method> getMethodsAnnotatedWith(Class<?> clazz, final Class<? extends Annotation> annotation) {
		final MethodCallback mc = new MethodCallback();
		ReflectionUtils.doWithMethods(clazz, mc, new ReflectionUtils.MethodFilter() {
			public boolean matches(Method m) {
				if (AnnotationUtils.findAnnotation(m, annotation)  != null) {
					return true;
				}
				return false;
			}
		});
		return mc.getMethods();
	}

	/**
	 * Produces the same "prefix.Field" key the proxy uses; for example, getRegion under prefix
	 * "tenant" gives "tenant.Region".
	 */
	public static String getCustomFieldWithPrefix(Method m, Class<?> type) {
		String fieldName = getCustomFieldName(m);
		String prefix = CustomProxy.getCustomFieldPrefix(type);
		String customFieldName = prefix + "." + fieldName;
		return customFieldName;
	}

	public static String getCustomFieldWithPrefix(String fieldName, Class<?> type) {
		String prefix = CustomProxy.getCustomFieldPrefix(type);
		String customFieldName = prefix + "." + fieldName;
		return customFieldName;
	}

	public static String getCustomFieldName(Method m) {
		String fieldName = null;
		if ( m.getName().startsWith("is") ) {
    		fieldName = m.getName().substring(2);
    	} else if ( m.getName().startsWith("get") ||  m.getName().startsWith("set") ) {
    		fieldName = m.getName().substring(3);
    	}
		return fieldName;
	}

	public static String getSearchableFields(Class<?> clazz) {
		List<Method> methodList= getMethodsAnnotatedWith(clazz, Searchable.class);
		String fieldNames = null;
		List<String> fieldNameList = new ArrayList<String>();
		if (CollectionUtils.isNotEmpty(methodList)) {
			for (Method m : methodList) {
				fieldNameList.add(getCustomFieldName(m));
			}
		}
		fieldNames =  StringUtils.join(fieldNameList, ",");
		return fieldNames;
	}
}
