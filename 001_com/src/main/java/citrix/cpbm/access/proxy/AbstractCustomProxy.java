/*
 * Routes calls on a dynamic proxy either to the wrapped entity or to its custom-field maps. invoke
 * looks for a public method with the same name and parameter types on the entity's runtime class
 * and calls it. When no such method exists, the call is handled as a custom-field getter or
 * setter, keyed by a per-class prefix. @Default and @Encrypt on setters of the interface held in
 * targetClass supply default values and the encrypt flag. The prefix map is static, so every proxy
 * shares it.
 */
package citrix.cpbm.access.proxy;

import citrix.cpbm.access.Subscription;
import citrix.cpbm.access.Tenant;
import citrix.cpbm.access.User;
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

public class AbstractCustomProxy implements InvocationHandler{
    
    private static final Logger LOGGER = Logger.getLogger(AbstractCustomProxy.class); 
    
    protected Customizable target;
    protected Class<?> targetClass; 
    /**
     * Looked up with target.getClass(), so each key must be the entity's exact runtime class, and
     * a subclass needs its own entry.
     */
    protected static Map<Class<?>, String> customFieldPrefixMapping = new LinkedHashMap<Class<?>, String>(3);
    protected static Class<?>[] tenantInterfaces = new Class[] {Tenant.class};
    protected static Class<?>[] userInterfaces = new Class[] {User.class};
    protected static Class<?>[] subscriptionInterfaces = new Class[] {Subscription.class};
    /**
     * Names of methods whose forwarding to the entity is not debug-logged.
     */
    protected static final String[] IGNORE_METHOD_LOGGING = {"hashCode" ,"equals"}; 
    
    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable {
        Object result = null;
        try {
            Method targetMethod = null;
            // getObject is matched by name alone, whatever its parameters, and returns the wrapped
            // entity without calling it.
            if(method.getName().equals("getObject")) {
                return target;
            }
            try {
                // A null args array means a no-argument call, so the lookup uses the name only.
                // Otherwise the proxy method's parameter types must match a public entity method
                // exactly, and a failed lookup sends the call to handleCustomFields.
                if(args != null){
                    Class<?>[] methodParamTypeArray = method.getParameterTypes();
                    if(methodParamTypeArray != null){
                        targetMethod = target.getClass().getMethod(method.getName(), methodParamTypeArray);
                    }
                }else {
                    targetMethod = target.getClass().getMethod(method.getName());
                }
            }catch(NoSuchMethodException nsme){
                //Check in Custom Fields
                return handleCustomFields(method, args, proxy);
            }
            if(targetMethod != null) {
                if(!(ArrayUtils.contains(IGNORE_METHOD_LOGGING, method.getName()))){
                    AbstractCustomProxy.LOGGER.debug("Fecthing value from actual entity:"+  method.getName());
                }
                result = targetMethod.invoke(target, args);
            }
            return result;
        }catch (InvocationTargetException e) {
            // Rethrows the entity method's own exception rather than the reflection wrapper around
            // it.
            throw e.getTargetException();
        }catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex.getMessage()); 
        }
    }
    
    /**
     * Returns the stored or default value for is/get calls and null for set calls. Example: with
     * prefix P, getRegion reads key P.Region and isActive reads P.Active. A name without any of
     * these prefixes leaves fieldName null, which gives the key P.null.
     */
    private String handleCustomFields(Method method, Object[] args, Object proxy) {
        AbstractCustomProxy.LOGGER.debug("Fecthing value from custom fields:"+  method.getName());
        String prefix = customFieldPrefixMapping.get(target.getClass());
        Map<String, String> customFields = target.getCustomFieldMap();
        Map<String, CustomField> customFieldInfo = target.getCustomFieldInfo();
        String fieldName = null;
        if(method.getName().startsWith("is")){
            fieldName = method.getName().substring(2);
        }else if(method.getName().startsWith("get")||method.getName().startsWith("set")){
            fieldName = method.getName().substring(3);
        }
        String customFieldName = prefix+"."+fieldName;
        if(method.getName().startsWith("is") || method.getName().startsWith("get")){
            String currentValue = (String)customFields.get(customFieldName);
            
            if(currentValue == null){//If value is null, then see if a default is annotated in interface and can be returned
                // oper 0 marks a getter, so the annotations are read from the matching setter
                // rather than from the getter itself.
                CustomField customField = checkAndSetCustomFieldValue(proxy, method, prefix, fieldName, customFieldName, currentValue, 0);
                if (customField != null) {
                    customFields.put(customFieldName, currentValue);
                    customFieldInfo.put(customFieldName, customField);
                    return customField.getValue();
                }
            }
            return currentValue;
        }else if((method.getName().startsWith("set"))) {
            // A setter's single argument is the value. A null value with no @Default yields a null
            // CustomField, which is still put into the info map.
            String currentValue = (String)args[0];
            CustomField customField = checkAndSetCustomFieldValue(proxy, method, prefix, fieldName, customFieldName, currentValue, 1);
            customFields.put(customFieldName, currentValue);
            customFieldInfo.put(customFieldName, customField);
        }
        return null;
    }
    
    /**
     * A null value is replaced by the annotated default, if there is one. A CustomField, carrying
     * the encrypt flag, is built only when a non-null value results.
     */
    private CustomField checkAndSetCustomFieldValue(Object proxy, Method method, String prefix, String fieldName, String customFieldName, String currentValue, int oper){
        
        CustomField customField = null;
        if(currentValue == null){
            currentValue = checkIfAnnotatedDefault(proxy, method, oper, fieldName, customFieldName);
        }
        if(currentValue != null){
            boolean encrypt = checkIfAnnotatedEncrypt(proxy, method, oper, fieldName, customFieldName);
            customField = new CustomField(prefix, customFieldName, currentValue, target, encrypt);
        }
        return customField;
    }
    
    /**
     * For getters, the method searched on targetClass is the setter named set plus the field name,
     * taking the getter's return type. For setters, the called method itself is used.
     */
    private String checkIfAnnotatedDefault(Object proxy, Method method, int oper, String fieldName,  String customFieldName){
        String defaultValue = null;
        Method targetMethod = method;
        if(oper == 0){
            targetMethod = findSetterMethod(method.getReturnType(), "set"+fieldName);
        }
        if(targetMethod != null){
	        Default a = AnnotationUtils.findAnnotation(targetMethod, Default.class);
	        if(a!= null){
	            defaultValue = (String)AnnotationUtils.getValue(a, "value");
	        }
        }
        return defaultValue;
    }
    
    private boolean checkIfAnnotatedEncrypt(Object proxy, Method method, int oper, String fieldName,  String customFieldName){
        Method targetMethod = method;
        if(oper == 0){
            targetMethod = findSetterMethod(method.getReturnType(), "set"+fieldName);
        }
        if(targetMethod == null){
            return false;
        }
        Encrypt a = AnnotationUtils.findAnnotation(targetMethod, Encrypt.class);
        if(a!=null){
            return true;
        }
        return false;
    }
    
    /**
     * A missing setter is printed and returned as null, which callers treat as having no
     * annotation.
     */
    private Method findSetterMethod(Class<?> inputType, String methodName){
        Method method = null;
        try {
            method =  targetClass.getMethod(methodName, inputType); 
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return method;
    }

}
