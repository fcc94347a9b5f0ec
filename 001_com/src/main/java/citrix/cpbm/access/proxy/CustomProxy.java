/*
 * Builds JDK dynamic proxies that expose a Tenant, User or Subscription entity through the
 * matching access interface, with AbstractCustomProxy handling every call. It also manages the
 * shared prefix map that custom-field lookups read.
 */
package citrix.cpbm.access.proxy;

import com.galvedex.model.Customizable;
import com.galvedex.model.Subscription;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;

import java.lang.reflect.Proxy;

import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;

public class CustomProxy extends AbstractCustomProxy {
    
    /**
     * The entity's runtime type picks the interface, checked in the order Tenant, User,
     * Subscription. That same interface becomes targetClass for annotation lookups. Null input
     * fails the assertion, and any other type throws IllegalArgumentException.
     */
    public static Object newInstance(Customizable customizable){
        Assert.notNull(customizable, "Input parameter cannot be null.");
        Object object = null;
        if(ClassUtils.isAssignableValue(Tenant.class, customizable)){
            object = Proxy.newProxyInstance(citrix.cpbm.access.Tenant.class.getClassLoader(), tenantInterfaces, new CustomProxy(customizable, citrix.cpbm.access.Tenant.class));
        }else if(ClassUtils.isAssignableValue(User.class, customizable)){
            object = Proxy.newProxyInstance(citrix.cpbm.access.User.class.getClassLoader(), userInterfaces, new CustomProxy(customizable, citrix.cpbm.access.User.class));
        }else if(ClassUtils.isAssignableValue(Subscription.class, customizable)){
            object = Proxy.newProxyInstance(citrix.cpbm.access.Subscription.class.getClassLoader(), subscriptionInterfaces, new CustomProxy(customizable, citrix.cpbm.access.Subscription.class));
        }else{
            throw new IllegalArgumentException("Cannot Instantiate Provided Customizable Entity");
        }
        return object;
    }
    
    /**
     * Private, so handlers are built only through newInstance.
     */
    private CustomProxy(Customizable customObject, Class<?> targetClass) {
        this.target = customObject;
        this.targetClass = targetClass;
    }
    
    public Object getTarget() {
        return target;
    }

    /**
     * Return the same arrays that newInstance passes to Proxy.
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
    
    public Class<?> getTargetClass() { return targetClass; }
    
    /**
     * Register the entity's concrete class before its custom fields are read or written. A later
     * call for the same class replaces the earlier prefix.
     */
    public static void addCustomFieldMapping(Class<?> clazz, String prefix){
        customFieldPrefixMapping.put(clazz, prefix);
    }
    
    public static String getCustomFieldPrefix(Class<?> clazz){
        return customFieldPrefixMapping.get(clazz);        
    }
    
}
