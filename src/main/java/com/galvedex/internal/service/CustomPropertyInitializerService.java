package com.galvedex.internal.service;

/**
 * Holds the name prefixes that mark the custom fields of tenants, users and subscriptions.
 */
public interface CustomPropertyInitializerService
{
    
    /**
     * @return the tenantCustomFieldPrefix
     */
    public String getTenantCustomFieldPrefix();

    /**
     * @param tenantCustomFieldPrefix
     *            the tenantCustomFieldPrefix to set
     */
    public void setTenantCustomFieldPrefix(String tenantCustomFieldPrefix);

    /**
     * @return the userCustomFieldPrefix
     */
    public String getUserCustomFieldPrefix();

    /**
     * @param userCustomFieldPrefix
     *            the userCustomFieldPrefix to set
     */
    public void setUserCustomFieldPrefix(String userCustomFieldPrefix);

    /**
     * The subscription prefix is the counterpart of the tenant and user prefixes above.
     */
    public String getSubscriptionCustomFieldPrefix();

    public void setSubscriptionCustomFieldPrefix(String prefix);
    

}
