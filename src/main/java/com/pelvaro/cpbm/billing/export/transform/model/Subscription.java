package com.pelvaro.cpbm.billing.export.transform.model;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB export view of a subscription; propOrder sets the element order in the output.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "uuid", "state", "activationDate", "terminationDate", "nextRenewalDate",
        "productBundle", "subscriptionHandle" })
public class Subscription {
    // No element name is given, so the element takes the field name "uuid", unlike the capitalised
    // names of the other fields.
    @XmlElement(required = true)
    protected String             uuid;
    @XmlElement(name = "State", required = true)
    protected String             state;
    @XmlElement(name = "ActivationDate", required = true)
    @XmlSchemaType(name = "dateTime")
    protected Date               activationDate;
    @XmlElement(name = "TerminationDate", required = true)
    @XmlSchemaType(name = "dateTime")
    protected Date               terminationDate;
    @XmlElement(name = "NextRenewalDate", required = true)
    @XmlSchemaType(name = "dateTime")
    protected Date               nextRenewalDate;
    @XmlElement(name = "ProductBundle", required = true)
    protected ProductBundle      productBundle;
    @XmlElement(name = "SubscriptionHandle", required = true)
    protected SubscriptionHandle subscriptionHandle;

    public Subscription() {
    }

    // Builds the export form from a model subscription; a null source leaves every field null.
    public Subscription(com.galvedex.model.Subscription subscription) {
        if (subscription != null) {
            this.setActivationDate(subscription.getActivationDate());
            this.setNextRenewalDate(subscription.getNextRenewalDate());
            // A ProductBundle and a SubscriptionHandle are always created, even when the source
            // values are null, so these elements are emitted as empty wrappers instead of being
            // dropped.
            this.setProductBundle(new ProductBundle(subscription.getProductBundle()));
            this.setUuid(subscription.getUuid());
            // State is never copied here, so it stays null unless it is set through setState.
            this.terminationDate = subscription.getTerminationDate();
            this.subscriptionHandle = new SubscriptionHandle(subscription.getHandle());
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
