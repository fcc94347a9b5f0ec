/*
 * Creates the proxies that expose a Tenant, User or Subscription model through the matching access
 * interface, with AbstractCustomProxy handling every call. Static helpers expose the interface
 * arrays and manage the class-to-prefix map that custom field keys are built from.
 */
package com.pelvaro.cpbm.access.proxy;

import com.galvedex.model.Customizable;
import com.galvedex.model.Subscription;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;

import java.lang.reflect.Proxy;

import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;

public class CustomProxy extends AbstractCustomProxy {

	/**
	 * Checks the model against Tenant, User and Subscription in that order, and the first match
	 * picks the interface. A null or unmatched model raises IllegalArgumentException.
	 */
	public static Object newInstance(Customizable customizable) {
		Assert.notNull(customizable, "Input parameter cannot be null.");

		Object object = null;
		if ( ClassUtils.isAssignableValue(Tenant.class, customizable) ) {
			object = Proxy.newProxyInstance(com.pelvaro.cpbm.access.Tenant.class.getClassLoader(), tenantInterfaces,  new CustomProxy(customizable, com.pelvaro.cpbm.access.Tenant.class));

		} else if ( ClassUtils.isAssignableValue(User.class, customizable) ) {
			object = Proxy.newProxyInstance(com.pelvaro.cpbm.access.User.class.getClassLoader(), userInterfaces, new CustomProxy(customizable, com.pelvaro.cpbm.access.User.class));

		} else if ( ClassUtils.isAssignableValue(Subscription.class, customizable) ) {
			object = Proxy.newProxyInstance(com.pelvaro.cpbm.access.Subscription.class.getClassLoader(), subscriptionInterfaces, new CustomProxy(customizable, com.pelvaro.cpbm.access.Subscription.class));

		} else {
			throw new IllegalArgumentException("Cannot Instantiate Provided Customizable Entity");
		}
		return object;
	}

	private CustomProxy(Customizable customObject, Class<?> targetClass) {
		target = customObject;
		this.targetClass = targetClass;
	}

	public Object getTarget() {
		return target;
	}

	/**
	 * Each of these getters returns the shared static array itself, so changing its contents
	 * changes what later proxies implement.
	 */
	public static Class<?>[] getTenantInterfaces() {
		return tenantInterfaces;
	}

	public static Class<?>[] getUserInterfaces() {
		return userInterfaces;
	}

	public static Class<?>[] getSubscriptionInterfaces() {
		return subscriptionInterfaces;
	}

	public Class<?> getTargetClass() {
		return targetClass;
	}

	/**
	 * The class should be the model's runtime class, since the lookup in the handler uses
	 * target.getClass().
	 */
	public static void addCustomFieldMapping(Class<?> clazz, String prefix) {
		customFieldPrefixMapping.put(clazz, prefix);
	}

	public static String getCustomFieldPrefix(Class<?> clazz) {
		return customFieldPrefixMapping.get(clazz);
	}
}
