/*
 * Copies a platform subscription handle's resource handle and resource name into an XML element
 * and reduces its state to an "Active" flag string.
 */
package com.pelvaro.cpbm.billing.export.transform.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "resourceHandle","resourceName", "active"})
public class SubscriptionHandle {
    @XmlElement(name = "ResourceHandle", required = true)
    protected String resourceHandle;
    @XmlElement(name = "ResourceName", required = true)
    protected String resourceName;
    // The converting constructor stores either the string "true" or the string "false" here, but
    // setActive accepts any string.
    @XmlElement(name = "Active", required = true)
    protected String active;

    public SubscriptionHandle(){}
	public SubscriptionHandle(com.galvedex.model.SubscriptionHandle subscriptionHandle) {
		// A null source leaves all three fields null, so their elements are written with no value
		// even though they are marked required.
		if (subscriptionHandle != null) {
			this.resourceHandle = subscriptionHandle.getResourceHandle();
			this.resourceName = subscriptionHandle.getResourceName();
			// Java evaluates || before ?:, so both state tests are combined first. A PROVISIONING
			// or ACTIVE state gives "true", and any other State constant gives "false".
			active = subscriptionHandle.getState().equals(com.galvedex.model.SubscriptionHandle.State.PROVISIONING)
					|| subscriptionHandle.getState().equals(com.galvedex.model.SubscriptionHandle.State.ACTIVE)?"true":"false";
		}
		
	}

	public String getResourceHandle() {
		return resourceHandle;
	}

	public void setResourceHandle(String value) {
		this.resourceHandle = value;
	}

	public String getActive() {
		return active;
	}

	public void setActive(String value) {
		this.active = value;
	}
	public String getResourceName() {
		return resourceName;
	}
	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

    
}
