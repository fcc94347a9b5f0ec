/*
 * Builds sets of DisplayAttribute from objects by reflection, reading only members marked with
 * DisplayField. For each object, annotated declared fields are read first through their get or is
 * accessors, then annotated public methods are invoked. Each non-null value becomes an attribute
 * with a display name, the value's toString and the annotation's sort order; members whose call
 * fails or returns null are left out.
 */
package com.pelvaro.cpbm.service.utils;

import com.pelvaro.cpbm.platform.spi.DisplayAttribute;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;

public class DisplayFieldExtractor {

    /**
     * Returns one set per element, in iteration order; an empty collection yields an empty list.
     */
    public static <T> List<Set<DisplayAttribute>> createDTOList(Collection<T> objList) throws RuntimeException {

        List<Set<DisplayAttribute>> cloudDTOList = new LinkedList<Set<DisplayAttribute>>();

        for (T obj : objList) {
            Set<DisplayAttribute> map = createDTO(obj);
            cloudDTOList.add(map);
        }
        return cloudDTOList;
    }

    public static Set<DisplayAttribute> createDTO(Object obj) throws RuntimeException {
        return extractDTO(obj);
    }

    private static Set<DisplayAttribute> extractDTO(Object obj) {

        // The TreeSet orders entries by DisplayAttribute's natural ordering and does not add an
        // entry that compares equal to one already present. Fields are added first, so a field
        // entry wins over an equal method entry.
        Set<DisplayAttribute> displayAttributes = new TreeSet<DisplayAttribute>();
        extractDTOByField(obj, displayAttributes);
        extractDTOByMethod(obj, displayAttributes);
        return displayAttributes;
    }

    private static void extractDTOByMethod(Object obj, Set<DisplayAttribute> attributes) {
        // getMethods includes inherited public methods; an annotated method that needs arguments
        // fails on invocation and is skipped because val stays null.
        Method[] methods = obj.getClass().getMethods();
        for (Method method : methods) {
            Object val = null;
            if (method.isAnnotationPresent(DisplayField.class)) {
                try {
                    val = method.invoke(obj);
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                }

                String fieldName = getFieldName(method);
                if (val != null && fieldName != null) {
                    // A blank displayName, including the empty default, falls back to the name
                    // derived from the method; for example, getDiskSize gives diskSize.
                    String displayName = method.getAnnotation(DisplayField.class).displayName();
                    if (StringUtils.isBlank(displayName)) {
                        displayName = fieldName;
                    }

                    // When sortOrder is not set, the annotation default of Integer.MAX_VALUE is
                    // carried into the attribute.
                    int sortOrder = method.getAnnotation(DisplayField.class).sortOrder();
                    DisplayAttribute da = new DisplayAttribute(displayName, val.toString(), sortOrder);
                    attributes.add(da);
                }

            }
        }
    }

    private static void extractDTOByField(Object obj, Set<DisplayAttribute> attributes) {
        // Only fields declared on the runtime class itself are seen, not inherited ones.
        Field[] fields = obj.getClass().getDeclaredFields();
        for (Field field : fields) {
            if (field.isAnnotationPresent(DisplayField.class)) {
                Object val = invokeGetter(obj, field, "get");
                // Falls back to the is accessor when there is no get accessor or it returned null.
                if (val == null)
                    val = invokeGetter(obj, field, "is");
                if (val != null) {
                    String displayName = field.getAnnotation(DisplayField.class).displayName();
                    if (StringUtils.isBlank(displayName)) {
                        // Uses the field name exactly as declared; unlike DTOFieldExtractor,
                        // nothing here is lowercased.
                        displayName = field.getName();
                    }
                    int sortOrder = field.getAnnotation(DisplayField.class).sortOrder();
                    DisplayAttribute da = new DisplayAttribute(displayName, val.toString(), sortOrder);
                    attributes.add(da);
                }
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
     * Keeps the method name from its first uppercase letter on and lowercases that letter, so
     * getDiskSize becomes diskSize. With no uppercase letter the result is empty.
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
