package com.pelvaro.cpbm.billing.export.transform.model;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * FIELD access binds fields, not accessors. propOrder fixes the child element order, and every
 * bound field must be listed.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "uuid", "state", "activationDate", "terminationDate", "nextRenewalDate",
        "productBundle", "subscriptionHandle" })
public class Subscription {

    // No element name is given, so the element is "uuid", lower case.
    @XmlElement(required = true)
    protected String uuid;
    @XmlElement(name = "State", required = true)
    protected String state;
    @XmlElement(name = "ActivationDate", required = true)
    @XmlSchemaType(name = "dateTime")
    protected Date activationDate;
    @XmlElement(name = "TerminationDate", required = true)
    @XmlSchemaType(name = "dateTime")
    protected Date terminationDate;
    @XmlElement(name = "NextRenewalDate", required = true)
    @XmlSchemaType(name = "dateTime")
    protected Date nextRenewalDate;
    @XmlElement(name = "ProductBundle", required = true)
    protected ProductBundle productBundle;
    // Written as a nested element built from the domain subscription's handle.
    @XmlElement(name = "SubscriptionHandle", required = true)
    protected SubscriptionHandle subscriptionHandle;

    // JAXB needs this no-argument constructor to instantiate the class.
    public Subscription() {
    }

    // A null subscription leaves every field null. JAXB omits null fields when marshalling, even
    // those marked required, so the Subscription element is written empty. This constructor never
    // sets state and nextRenewalDate; only their setters do.
    public Subscription(com.galvedex.model.Subscription subscription) {
        if (subscription != null) {
            setActivationDate(subscription.getActivationDate());
            setProductBundle(new ProductBundle(subscription.getProductBundle()));
            setUuid(subscription.getUuid());
            this.terminationDate = subscription.getTerminationDate();
            // Built even when the handle is null; that constructor then leaves its fields null.
            this.subscriptionHandle=new SubscriptionHandle(subscription.getHandle());
        }
    }

    /**
     * Gets the value of the uuid property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * Sets the value of the uuid property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setUuid(String value) {
        this.uuid = value;
    }

    /**
     * Gets the value of the state property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getState() {
        return state;
    }

    /**
     * Sets the value of the state property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setState(String value) {
        this.state = value;
    }

    /**
     * Gets the value of the activationDate property.
     * 
     * @return possible object is {@link Date }
     * 
     */
    public Date getActivationDate() {
        return activationDate;
    }

    /**
     * Sets the value of the activationDate property.
     * 
     * @param value
     *            allowed object is {@link Date }
     * 
     */
    public void setActivationDate(Date value) {
        this.activationDate = value;
    }

    /**
     * Gets the value of the terminationDate property.
     * 
     * @return possible object is {@link Date }
     * 
     */
    public Date getTerminationDate() {
        return terminationDate;
    }

    /**
     * Sets the value of the terminationDate property.
     * 
     * @param value
     *            allowed object is {@link Date }
     * 
     */
    public void setTerminationDate(Date value) {
        this.terminationDate = value;
    }

    /**
     * Gets the value of the nextRenewalDate property.
     * 
     * @return possible object is {@link Date }
     * 
     */
    public Date getNextRenewalDate() {
        return nextRenewalDate;
    }

    /**
     * Sets the value of the nextRenewalDate property.
     * 
     * @param value
     *            allowed object is {@link Date }
     * 
     */
    public void setNextRenewalDate(Date value) {
        this.nextRenewalDate = value;
    }

    /**
     * Gets the value of the productBundle property.
     * 
     * @return possible object is {@link ProductBundle }
     * 
     */
    public ProductBundle getProductBundle() {
        return productBundle;
    }

    /**
     * Sets the value of the productBundle property.
     * 
     * @param value
     *            allowed object is {@link ProductBundle }
     * 
     */
    public void setProductBundle(ProductBundle value) {
        this.productBundle = value;
    }

    /**
     * Gets the value of the subscriptionHandle property.
     * 
     * @return possible object is {@link SubscriptionHandle }
     * 
     */
    public SubscriptionHandle getSubscriptionHandle() {
        return subscriptionHandle;
    }

    /**
     * Sets the value of the subscriptionHandle property.
     * 
     * @param value
     *            allowed object is {@link SubscriptionHandle }
     * 
     */
    public void setSubscriptionHandle(SubscriptionHandle value) {
        this.subscriptionHandle = value;
    }

}
