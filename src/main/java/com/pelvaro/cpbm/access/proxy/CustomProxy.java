/*
 * Builds JDK dynamic proxies over tenant, user and subscription entities, picking the first
 * matching type in that order. Before wrapping, the entity's custom field map is loaded when it is
 * empty. A session-attached entity is filled in place; a detached one is reloaded by uuid and
 * receives the loaded map. The static setters must supply the services and class-to-prefix
 * mappings that both this loading and the handler's key building read; if a service is missing,
 * loading fails, is only logged, and the proxy is still returned.
 */
package com.pelvaro.cpbm.access.proxy;

import com.galvedex.internal.service.CustomFieldService;
import com.galvedex.internal.service.SubscriptionService;
import com.galvedex.model.Customizable;
import com.galvedex.model.Subscription;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.service.TenantService;
import com.galvedex.service.UserService;

import java.lang.reflect.Proxy;

import org.apache.commons.collections.MapUtils;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;

/**
 * Using the CustomProxy, expose the custom fields of an entity through proxy interfaces.
 * 
 */
public class CustomProxy extends AbstractCustomProxy {

    /**
     * Create a Custom Proxy instance based on the type of entity
     * 
     * @param customizable the entity to wrap
     * @return the proxy instance
     */
    public static Object newInstance(Customizable customizable) {
        // A null entity is rejected with an IllegalArgumentException before any type check.
        Assert.notNull(customizable, "Input parameter cannot be null.");
        Object object = null;
        // Subclasses also match, so an entity fitting more than one check is wrapped as the first
        // one listed.
        if (ClassUtils.isAssignableValue(Tenant.class, customizable)) {
            populateCustomFields((Tenant) customizable);
            // The same access interface is both the proxy's type and the handler's targetClass, so
            // its setter annotations drive defaults and encryption.
            object = Proxy.newProxyInstance(com.pelvaro.cpbm.access.Tenant.class.getClassLoader(), tenantInterfaces,
                    new CustomProxy(customizable, com.pelvaro.cpbm.access.Tenant.class));
        } else if (ClassUtils.isAssignableValue(User.class, customizable)) {
            populateCustomFields((User) customizable);
            object = Proxy.newProxyInstance(com.pelvaro.cpbm.access.User.class.getClassLoader(), userInterfaces,
                    new CustomProxy(customizable, com.pelvaro.cpbm.access.User.class));
        } else if (ClassUtils.isAssignableValue(Subscription.class, customizable)) {
            populateCustomFields((Subscription) customizable);
            object = Proxy.newProxyInstance(com.pelvaro.cpbm.access.Subscription.class.getClassLoader(),
                    subscriptionInterfaces, new CustomProxy(customizable, com.pelvaro.cpbm.access.Subscription.class));
        } else {
            // Customizable entities of any other kind cannot be wrapped.
            throw new IllegalArgumentException("Cannot Instantiate Provided Customizable Entity");
        }
        return object;
    }

    /**
     * Runs only when the map is null or empty. Any exception is logged and swallowed, so
     * newInstance still returns a proxy, possibly over an empty map.
     */
    private static void populateCustomFields(Tenant tenant) {
        try {
            if (MapUtils.isEmpty(tenant.getCustomFieldMap())) {
                boolean inSession = tenantService.isInCurrentSession(tenant);
                if (inSession) {
                    customFieldService.populateCustomFields(tenant);
                } else {
                    // The detached tenant is reloaded by its uuid, and only the loaded copy's map
                    // is copied back; its other state is left as it was.
                    Tenant loadedTenant = tenantService.getTenantByParam("uuid",
                            tenant.getUuid(), true);
                    if (loadedTenant != null) {
                        customFieldService.populateCustomFields(loadedTenant);
                        tenant.setCustomFieldMap(loadedTenant.getCustomFieldMap());
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }

    private static void populateCustomFields(User user) {
        try {
            if (MapUtils.isEmpty(user.getCustomFieldMap())) {
                boolean inSession = userService.isInCurrentSession(user);
                if (inSession) {
                    customFieldService.populateCustomFields(user);
                } else {
                    // The same reload-by-uuid path as for tenants, through the user service.
                    User loadedUser = userService.getUserByParam("uuid", user.getUuid(), true);
                    if (loadedUser != null) {
                        customFieldService.populateCustomFields(loadedUser);
                        user.setCustomFieldMap(loadedUser.getCustomFieldMap());
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }

    private static void populateCustomFields(Subscription subscription) {
        try {
            if (MapUtils.isEmpty(subscription.getCustomFieldMap())) {
                boolean inSession = subscriptionService.isInCurrentSession(subscription);
                if (inSession) {
                    customFieldService.populateCustomFields(subscription);
                } else {
                    Subscription loadedSubscription = subscriptionService
                            .locateSubscriptionByParam(subscription.getUuid(), false);
                    if (loadedSubscription != null) {
                        customFieldService.populateCustomFields(loadedSubscription);
                        subscription.setCustomFieldMap(loadedSubscription.getCustomFieldMap());
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Private, so handlers exist only through newInstance, which always pairs the entity with its
     * access interface.
     */
    private CustomProxy(Customizable customObject, Class<?> targetClass) {
        super();
        this.target = customObject;
        this.targetClass = targetClass;
    }

    /**
     * Get the target entity of the custom proxy.
     * 
     * @return the target entity
     */
    public Object getTarget() {
        // Returns the raw entity; calling getObject on the proxy gives the same object without a
        // cast to CustomProxy.
        return target;
    }

    /**
     * @return the tenantInterfaces
     */
    public static Class<?>[] getTenantInterfaces() {
        return tenantInterfaces;
    }

    /**
     * @return the userInterfaces
     */
    public static Class<?>[] getUserInterfaces() {
        return userInterfaces;
    }

    /**
     * @return the subscriptionInterfaces
     */
    public static Class<?>[] getSubscriptionInterfaces() {
        return subscriptionInterfaces;
    }

    /**
     * @return the targetClass
     */
    public Class<?> getTargetClass() {
        return targetClass;
    }

    /**
     * @param clazz the entity class
     * @param prefix the custom field prefix to map to the class
     */
    public static void addCustomFieldMapping(Class<?> clazz, String prefix) {
        // A later call for the same class replaces the earlier prefix; the key must be the
        // entity's runtime class, because that is what the handler looks up.
        CustomProxy.customFieldPrefixMapping.put(clazz, prefix);
    }

    /**
     * @return the custom field prefix mapped to the class
     */
    public static String getCustomFieldPrefix(Class<?> clazz) {
        // Returns null for a class that was never registered.
        return customFieldPrefixMapping.get(clazz);
    }

    /**
     * @param service the tenantService to set
     */
    public static void setTenantService(TenantService service) {
        // Sets a static field, which affects every existing and future proxy.
        CustomProxy.tenantService = service;
    }

    /**
     * @param service the userService to set
     */
    public static void setUserService(UserService service) {
        CustomProxy.userService = service;
    }

    /**
     * @param service the subscriptionService to set
     */
    public static void setSubsriptionService(SubscriptionService service) {
        CustomProxy.subscriptionService = service;
    }

    /**
     * @param service the customFieldService to set
     */
    public static void setCustomFieldService(CustomFieldService service) {
        CustomProxy.customFieldService = service;
    }
}
