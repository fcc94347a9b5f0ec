package com.pelvaro.cpbm.jms.topic;

import java.io.Serializable;

/**
 * Topic requesting that a configuration cache be cleared.
 * 
 */

public class ConfigurationClearCacheTopic implements PortalJmsTopic, Serializable {

    private static final long serialVersionUID = -7038367350231904397L;

    private String cacheKey;

    /**
     * Boxed and may be null, unlike the primitive true default in ChannelClearCacheTopic; unboxing
     * a null value throws NullPointerException.
     */
    private Boolean clearEverything;

    /**
     * @param cacheKey
     * @param clearEverything
     */
    public ConfigurationClearCacheTopic(String cacheKey, Boolean clearEverything) {
        super();
        this.cacheKey = cacheKey;
        this.clearEverything = clearEverything;
    }

    /**
     * 
     * @return the cacheKey
     */
    public String getCacheKey() {
        return cacheKey;
    }

    /**
     * 
     * @param cacheKey
     *            the cacheKey to set
     */

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    /**
     * 
     * @return the clearEverything
     */
    public Boolean isClearEverything() {
        // JavaBeans introspection accepts an "is" getter only for a primitive boolean, so tools
        // may not see this as a property.
        return clearEverything;
    }

    /**
     * 
     * @param clearEverything
     *            the clearEverything to set
     */

    public void setClearEverything(Boolean clearEverything) {
        this.clearEverything = clearEverything;
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("[ConfigurationClearCacheTopic:");
        sb.append("cachekey=");
        // A null key is printed as "null", not left out.
        sb.append(cacheKey);
        sb.append(",");
        sb.append("clearEverything=");
        sb.append(clearEverything);
        sb.append("]");
        return sb.toString();

    }

}
