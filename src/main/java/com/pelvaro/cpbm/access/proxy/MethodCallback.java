/*
 * Collects every method Spring's reflection walk hands to it, in visit order, and exposes that
 * same live list to the caller afterwards.
 */
package com.pelvaro.cpbm.access.proxy;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

import org.springframework.util.ReflectionUtils;

public class MethodCallback implements ReflectionUtils.MethodCallback {
	private final List<Method> methods = new LinkedList<Method>();
 
    public void doWith(Method m) throws IllegalArgumentException, IllegalAccessException {
        methods.add(m);
    }
    
    public List<Method> getMethods() {
    	return methods;
    }
}
