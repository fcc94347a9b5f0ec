/*
 * Reflection helpers that turn accessor methods on annotated types into custom field names and
 * report which fields carry the Searchable, Default, Encrypt or UniqueValue annotations. Names are
 * derived as in the proxy handler: strip "is", "get" or "set" and keep the capitalization, except
 * in getCustomFieldNames, which lowercases the first letter. The prefixed helpers join a name with
 * the prefix registered through CustomProxy.addCustomFieldMapping, giving the same keys the proxy
 * uses in an entity's custom field map. Two small callbacks collect methods or method names during
 * Spring's method walk.
 */
package com.pelvaro.cpbm.access.proxy;

import citrix.cpbm.custom.field.annotation.Default;
import citrix.cpbm.custom.field.annotation.Encrypt;
import citrix.cpbm.custom.field.annotation.Searchable;
import citrix.cpbm.custom.field.annotation.UniqueValue;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ReflectionUtils;

public class CustomProxyUtils {

    /**
     * Collects only method names, in visit order and with duplicates kept; the caller turns them
     * into a set.
     */
    private static class ValidatorMethodCallback implements ReflectionUtils.MethodCallback {

        private final List<String> methods = new LinkedList<String>();

        @Override
        public void doWith(Method m) throws IllegalArgumentException, IllegalAccessException {
            methods.add(m.getName());
        }

        public List<String> getMethods() {
            return methods;
        }
    }

    /**
     * Collects the Method objects themselves, for callers that still need their annotations or
     * names.
     */
    private static class MethodCollector implements ReflectionUtils.MethodCallback {

        private final List<Method> methods;

        MethodCollector() {
            this.methods = new LinkedList<Method>();
        }

        @Override
        public void doWith(Method m) throws IllegalArgumentException, IllegalAccessException {
            this.methods.add(m);
        }

        public List<Method> getMethods() {
            return this.methods;
        }
    }

    /**
     * Get all methods on a given class that are annotated with the given annotation
     */
    public static List<Method> getMethodsAnnotatedWith(Class<?> clazz,
            final Class<? extends Annotation> annotation) {
        // Spring's doWithMethods also visits inherited methods, and findAnnotation also checks
        // overridden declarations, so annotated supertype methods are returned too.
        final MethodCollector callback = new MethodCollector();
        ReflectionUtils.doWithMethods(clazz, callback, new ReflectionUtils.MethodFilter() {
            public boolean matches(Method m) {
                return null != AnnotationUtils.findAnnotation(m, annotation);
            }
        });
        return callback.getMethods();
    }

    public static String getCustomFieldWithPrefix(Method m, Class<?> type) {
        String fieldName = getCustomFieldName(m);
        String prefix = CustomProxy.getCustomFieldPrefix(type);
        // An unregistered type yields the prefix "null", for example "null.Region".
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
        // Any other method name yields null.
        if (m.getName().startsWith("is")) {
            fieldName = m.getName().substring(2);
        } else if (m.getName().startsWith("get") || m.getName().startsWith("set")) {
            fieldName = m.getName().substring(3);
        }
        return fieldName;
    }

    public static String getSearchableFields(Class<?> clazz) {
        List<Method> methodList = getMethodsAnnotatedWith(clazz, Searchable.class);
        String fieldNames = null;
        List<String> fieldNameList = new ArrayList<String>();
        if (CollectionUtils.isNotEmpty(methodList)) {
            for (Method m : methodList) {
                fieldNameList.add(getCustomFieldName(m));
            }
        }
        fieldNames = StringUtils.join(fieldNameList, ",");
        return fieldNames;
    }

    /**
     * Return the set of all custom field names defined in the class passed
     * 
     * @param clazz
     * @return set of all custom field names
     */
    public static Set<String> getCustomFieldNames(Class<?> clazz) {
        Set<String> customFieldNames = new HashSet<String>();
        // Only methods declared directly on the class are scanned. getRegion and setRegion both
        // map to "region", which the set stores once; names without a known prefix add an empty
        // entry.
        for (Method m : clazz.getDeclaredMethods()) {
            String cfName = "";
            if (m.getName().startsWith("get") || m.getName().startsWith("set")) {
                cfName = m.getName().substring(3);
            } else if (m.getName().startsWith("is")) {
                cfName = m.getName().substring(2);
            }
            customFieldNames.add(StringUtils.uncapitalize(cfName));
        }
        return customFieldNames;
    }

    /*
     * For a given custom field, gets the field methods and retrieves the below custom field
     * annotations from them: @Encrypt, @UniqueValue, @Default. The return value is a map in
     * which the
     * annotation name and its value are stored
     */
    public static Map<String, String> getCustomFieldAnnotations(Class<?> clazz, String cfName) {
        Map<String, String> annotations = new HashMap<String, String>();
        for (Method m : clazz.getDeclaredMethods()) {
            // Matches every declared method whose name ends with the capitalized field name, so
            // for "region" both getRegion and setRegion are checked, and a Default value found on
            // a later method overwrites an earlier one.
            if (m.getName().endsWith(StringUtils.capitalize(cfName))) {
                Default defaultAnn = (Default) AnnotationUtils.findAnnotation(m, Default.class);
                if (defaultAnn != null) {
                    annotations.put("Default Value", defaultAnn.value());
                }
                Encrypt encrypt = (Encrypt) AnnotationUtils.findAnnotation(m, Encrypt.class);
                if (encrypt != null) {
                    annotations.put("Encrypted", "true");
                }
                UniqueValue unique = (UniqueValue) AnnotationUtils.findAnnotation(m,
                        UniqueValue.class);
                if (unique != null) {
                    annotations.put("Unique Value", "true");
                }
            }
        }
        return annotations;
    }

    /**
     * Returns a set of all customfields that are marked with a given Annotation
     * 
     * @param customFieldClass
     * @param annotationClass
     * @return Set of custom field names
     */
    public static Set<String> getCustomFieldNamesForGivenAnnotation(Class<?> customFieldClass,
            final Class<? extends Annotation> annotationClass) {
        Set<String> responseCustomFields = new HashSet<String>();
        ValidatorMethodCallback callback = new ValidatorMethodCallback();
        // The set merges getter and setter matches; names keep their capitalization, so getRegion
        // gives "Region", unlike getCustomFieldNames.
        ReflectionUtils.doWithMethods(customFieldClass, callback, new ReflectionUtils.MethodFilter() {
            public boolean matches(Method m) {
                return null != AnnotationUtils.findAnnotation(m, annotationClass);
            }
        });

        if (CollectionUtils.isNotEmpty(callback.getMethods())) {
            for (String methodName : callback.getMethods()) {
                if (methodName.startsWith("is")) {
                    responseCustomFields.add(methodName.substring(2));
                } else if (methodName.startsWith("get") || methodName.startsWith("set")) {
                    responseCustomFields.add(methodName.substring(3));
                }
            }
        }
        return responseCustomFields;
    }

}
