package com.pelvaro.cpbm.billing.export.transform.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB export view of a subscription handle, with the active flag carried as text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "resourceHandle", "active" })
public class SubscriptionHandle {

    @XmlElement(name = "ResourceHandle", required = true)
    protected String resourceHandle;
    @XmlElement(name = "Active", required = true)
    protected String active;

    public SubscriptionHandle() {
    }

    // A null source leaves both fields null.
    public SubscriptionHandle(com.galvedex.model.SubscriptionHandle subscriptionHandle) {
        if (subscriptionHandle != null) {
            resourceHandle = subscriptionHandle.getResourceHandle();
            // Writes the boolean as the literal "true" or "false", so readers compare against
            // those exact strings.
            active = subscriptionHandle.isActive() ? "true" : "false";
        }
    }

    /**
     * Gets the value of the resourceHandle property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getResourceHandle() {
        return resourceHandle;
    }

    /**
     * Sets the value of the resourceHandle property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setResourceHandle(String value) {
        this.resourceHandle = value;
    }

    /**
     * Gets the value of the active property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getActive() {
        return active;
    }

    /**
     * Sets the value of the active property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setActive(String value) {
        this.active = value;
    }

}
