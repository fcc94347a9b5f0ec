package com.pelvaro.cpbm.billing.export.transform.model;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB export view of a tenant; propOrder sets the element order, and accountHolderName is written
 * as "Name".
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "uuid", "accountHolderName", "accountType", "channel", "state", "creationDate",
        "activationDate", "terminationDate", "currency", "owner", "address" })
public class Tenant {
    @XmlElement(name = "Uuid", required = true)
    protected String  uuid;
    @XmlElement(name = "Name", required = true)
    protected String  accountHolderName;
    @XmlElement(name = "AccountType", required = true)
    protected String  accountType;
    @XmlElement(name = "Channel", required = true)
    protected String  channel;
    @XmlElement(name = "State", required = true)
    protected String  state;
    @XmlElement(name = "CreationDate", required = true)
    @XmlSchemaType(name = "dateTime")
    protected Date    creationDate;
    @XmlElement(name = "ActivationDate", required = true)
    @XmlSchemaType(name = "dateTime")
    protected Date    activationDate;
    @XmlElement(name = "TerminationDate", required = true)
    @XmlSchemaType(name = "dateTime")
    protected Date    terminationDate;
    @XmlElement(name = "Currency", required = true)
    protected String  currency;
    @XmlElement(name = "Owner", required = true)
    protected Owner   owner;
    @XmlElement(name = "Address", required = true)
    protected Address address;

    public Tenant() {
    }

    // Unlike the other export models, there is no null guard: a null tenant, or a null account
    // type, channel, state or currency, throws a NullPointerException.
    public Tenant(com.galvedex.model.Tenant tenant) {
        // The accessor name is spelled this way on the model class and is used as it stands.
        this.accountHolderName = tenant.getAccontHolderName();
        this.accountType = tenant.getAccountType().getName();
        this.channel = tenant.getSourceChannel().getName();
        this.creationDate = tenant.getCreatedAt();
        this.uuid = tenant.getUuid();
        // Owner and Address are always built, even when the source values are null.
        this.owner = new Owner(tenant.getOwner());
        this.address = new Address(tenant.getAddress());
        this.state = tenant.getState().getName();
        this.currency = tenant.getCurrency().getCurrencyName();
        // The tenant's removal time is exported as its termination date, so a tenant that has not
        // been removed has no termination date.
        this.terminationDate = tenant.getRemoved();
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
     * Gets the value of the accountHolderName property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getAccountHolderName() {
        return accountHolderName;
    }

    /**
     * Sets the value of the accountHolderName property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setAccountHolderName(String value) {
        this.accountHolderName = value;
    }

    /**
     * Gets the value of the accountType property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getAccountType() {
        return accountType;
    }

    /**
     * Sets the value of the accountType property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setAccountType(String value) {
        this.accountType = value;
    }

    /**
     * Gets the value of the channel property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getChannel() {
        return channel;
    }

    /**
     * Sets the value of the channel property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setChannel(String value) {
        this.channel = value;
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
     * Gets the value of the creationDate property.
     * 
     * @return possible object is {@link Date }
     * 
     */
    public Date getCreationDate() {
        return creationDate;
    }

    /**
     * Sets the value of the creationDate property.
     * 
     * @param value
     *            allowed object is {@link Date }
     * 
     */
    public void setCreationDate(Date value) {
        this.creationDate = value;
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
     * Gets the value of the currency property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getCurrency() {
        return currency;
    }

    /**
     * Sets the value of the currency property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setCurrency(String value) {
        this.currency = value;
    }

    /**
     * Gets the value of the owner property.
     * 
     * @return possible object is {@link Owner }
     * 
     */
    public Owner getOwner() {
        return owner;
    }

    /**
     * Sets the value of the owner property.
     * 
     * @param value
     *            allowed object is {@link Owner }
     * 
     */
    public void setOwner(Owner value) {
        this.owner = value;
    }

    /**
     * Gets the value of the address property.
     * 
     * @return possible object is {@link Address }
     * 
     */
    public Address getAddress() {
        return address;
    }

    /**
     * Sets the value of the address property.
     * 
     * @param value
     *            allowed object is {@link Address }
     * 
     */
    public void setAddress(Address value) {
        this.address = value;
    }
}
