/*
 * Turns objects into sorted string maps by reflection, reading only members marked with DTOField.
 * Annotated declared fields are read first through their get or is accessors, then annotated
 * public methods are invoked directly. Keys are lowercased names and values are toString results;
 * members whose value is null or whose call fails are left out.
 */
package com.pelvaro.cpbm.service.utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;

public class DTOFieldExtractor {

    /**
     * Returns one map per element, in the collection's iteration order; an empty collection gives
     * an empty list.
     */
    public static <T> List<Map<String, String>> createDTOList(Collection<T> objList) throws RuntimeException {

        List<Map<String, String>> cloudDTOList = new LinkedList<Map<String, String>>();

        for (T obj : objList) {
            Map<String, String> map = createDTO(obj);
            cloudDTOList.add(map);
        }
        return cloudDTOList;
    }

    public static Map<String, String> createDTO(Object obj) throws RuntimeException {
        return extractDTO(obj);
    }

    private static Map<String, String> extractDTO(Object obj) {

        // The TreeMap keeps keys in natural order. Methods are read after fields, so a method
        // whose lowercased name matches a field's replaces that field's value.
        Map<String, String> attributes = new TreeMap<String, String>();
        extractDTOByField(obj, attributes);
        extractDTOByMethod(obj, attributes);
        return attributes;
    }

    private static void extractDTOByMethod(Object obj, Map<String, String> attributes) {
        // getMethods includes inherited public methods; an annotated method that needs arguments
        // fails on invocation, val stays null, and the method is skipped.
        Method[] methods = obj.getClass().getMethods();
        for (Method method : methods) {
            Object val = null;
            if (method.isAnnotationPresent(DTOField.class)) {
                try {
                    val = method.invoke(obj);
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                }

                String fieldName = getFieldName(method);
                if (val != null && fieldName != null) {
                    fieldName = StringUtils.lowerCase(fieldName);
                    attributes.put(fieldName, val.toString());
                }

            }
        }
    }

    private static void extractDTOByField(Object obj, Map<String, String> attributes) {
        // getDeclaredFields sees only fields declared on the runtime class, not those of its
        // superclasses.
        Field[] fields = obj.getClass().getDeclaredFields();
        for (Field field : fields) {
            if (field.isAnnotationPresent(DTOField.class)) {
                Object val = invokeGetter(obj, field, "get");
                // The is accessor is tried when there is no get accessor or it returned null.
                if (val == null)
                    val = invokeGetter(obj, field, "is");
                if (val != null)
                    attributes.put(field.getName().toLowerCase(), val.toString());
            }
        }
    }

    private static Object invokeGetter(Object obj, Field field, String prefix) {
        String methodName = prefix + StringUtils.capitalize(field.getName());
        Method method = null;
        Object returnObject = null;
        try {
            method = obj.getClass().getMethod(methodName);
        } catch (SecurityException e) {
        } catch (NoSuchMethodException e) {
            // ignore
            return null;
        }

        try {
            returnObject = method.invoke(obj);
        } catch (IllegalArgumentException e) {
            // ignore
        } catch (IllegalAccessException e) {
            // ignore
        } catch (InvocationTargetException e) {
            // ignore
        }
        return returnObject;
    }

    /**
     * Keeps the method name from its first uppercase letter on and lowercases that letter: for
     * getAccountId, i stops at 3, giving AccountId and then accountId. A name with no uppercase
     * letter yields an empty name.
     */
    public static String getFieldName(Method method) {
        String methodName = method.getName();
        int i = 0;
        while (i<methodName.length()&&!Character.isUpperCase(methodName.charAt(i))) {
            i++;
        }

        return WordUtils.uncapitalize(methodName.substring(i));
    }
}
