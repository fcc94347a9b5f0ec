package com.pelvaro.cpbm.billing.export.transform.model;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB reads and writes the fields directly (FIELD access), so the getters and setters are never
 * consulted during marshalling. propOrder fixes the order of child elements. Every bound field
 * must appear in it, or creating the JAXBContext fails.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "uuid","generationDate", "serviceStartDate", "serviceEndDate", "postedAt",
        "state", "rawAmount", "discount", "subTotal", "tax", "finalAmount", "subscription", "invoiceItems", "tenant",
        "user" })
public class Invoice {

    // This field has no @XmlElement, so its element name defaults to the field name "uuid", lower
    // case, unlike its capitalised siblings.
    protected String uuid;
    // Marks each Date for xs:dateTime output, so the element carries the full timestamp rather
    // than a date only.
    @XmlElement(name = "GenerationDate")
    @XmlSchemaType(name = "dateTime")
    protected Date generationDate;
    @XmlElement(name = "ServiceStartDate")
    @XmlSchemaType(name = "dateTime")
    protected Date serviceStartDate;
    @XmlElement(name = "ServiceEndDate")
    @XmlSchemaType(name = "dateTime")
    protected Date serviceEndDate;
    @XmlElement(name = "PostedAt")
    @XmlSchemaType(name = "dateTime")
    protected Date postedAt;
    @XmlElement(name = "State")
    protected String state;
    // Amounts are held as Float. floatValue() keeps only about 7 significant digits, so
    // 12345678.91 is written as 12345679.0.
    @XmlElement(name = "RawAmount")
    protected Float rawAmount;
    @XmlElement(name = "Discount")
    protected Float discount;
    @XmlElement(name = "SubTotal")
    protected Float subTotal;
    @XmlElement(name = "Tax")
    protected Float tax;
    @XmlElement(name = "FinalAmount")
    protected Float finalAmount;
    @XmlElement(name = "Subscription")
    protected Subscription subscription;
    @XmlElement(name = "InvoiceItems")
    protected InvoiceItems invoiceItems;
    @XmlElement(name = "Tenant")
    protected Tenant tenant;
    @XmlElement(name = "User")
    protected Owner user;

    // JAXB needs a no-argument constructor to instantiate this class; keep it even if nothing else
    // calls it.
    public Invoice() {
    }

    // Copies a domain invoice into the export form. The argument and each amount, the generation
    // date and the state must be non-null, because each is dereferenced here and would throw
    // NullPointerException. The posted and service dates are passed through as they are and may be
    // null.
    public Invoice(com.galvedex.model.Invoice invoice) {
        setDiscount(invoice.getDiscountAmount().floatValue());
        setFinalAmount(invoice.getAmount().floatValue());
        // getTime() turns the generation value into the Date this field holds.
        setGenerationDate(invoice.getGeneratedOn().getTime());
        setInvoiceItems(new InvoiceItems(invoice.getInvoiceItems()));
        setPostedAt(invoice.getPostedAt());
        setRawAmount(invoice.getRawAmount().floatValue());
        setServiceEndDate(invoice.getServiceEndDate());
        setServiceStartDate(invoice.getServiceStartDate());
        // name() writes the enum constant's name as the State text.
        setState(invoice.getState().name());
        // A Subscription is always created here. When the invoice has no subscription, an empty
        // Subscription element is still written.
        setSubscription(new Subscription(invoice.getSubscription()));
        setSubTotal(invoice.getSubTotal().floatValue());
        setTax(invoice.getTaxAmount().floatValue());
        setUuid(invoice.getUuid());
        // The Tenant and Owner constructors dereference their arguments, so an invoice without a
        // tenant or user throws here.
        setTenant(new Tenant(invoice.getTenant()));
        setUser(new Owner(invoice.getUser()));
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
     * Gets the value of the generationDate property.
     * 
     * @return possible object is {@link Date }
     * 
     */
    public Date getGenerationDate() {
        return generationDate;
    }

    /**
     * Sets the value of the generationDate property.
     * 
     * @param value
     *            allowed object is {@link Date }
     * 
     */
    public void setGenerationDate(Date value) {
        this.generationDate = value;
    }

    /**
     * Gets the value of the serviceStartDate property.
     * 
     * @return possible object is {@link Date }
     * 
     */
    public Date getServiceStartDate() {
        return serviceStartDate;
    }

    /**
     * Sets the value of the serviceStartDate property.
     * 
     * @param value
     *            allowed object is {@link Date }
     * 
     */
    public void setServiceStartDate(Date value) {
        this.serviceStartDate = value;
    }

    /**
     * Gets the value of the serviceEndDate property.
     * 
     * @return possible object is {@link Date }
     * 
     */
    public Date getServiceEndDate() {
        return serviceEndDate;
    }

    /**
     * Sets the value of the serviceEndDate property.
     * 
     * @param value
     *            allowed object is {@link Date }
     * 
     */
    public void setServiceEndDate(Date value) {
        this.serviceEndDate = value;
    }

    /**
     * Gets the value of the postedAt property.
     * 
     * @return possible object is {@link Date }
     * 
     */
    public Date getPostedAt() {
        return postedAt;
    }

    /**
     * Sets the value of the postedAt property.
     * 
     * @param value
     *            allowed object is {@link Date }
     * 
     */
    public void setPostedAt(Date value) {
        this.postedAt = value;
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
     * Gets the value of the rawAmount property.
     * 
     * @return possible object is {@link Float }
     * 
     */
    public Float getRawAmount() {
        return rawAmount;
    }

    /**
     * Sets the value of the rawAmount property.
     * 
     * @param value
     *            allowed object is {@link Float }
     * 
     */
    public void setRawAmount(Float value) {
        this.rawAmount = value;
    }

    /**
     * Gets the value of the discount property.
     * 
     * @return possible object is {@link Float }
     * 
     */
    public Float getDiscount() {
        return discount;
    }

    /**
     * Sets the value of the discount property.
     * 
     * @param value
     *            allowed object is {@link Float }
     * 
     */
    public void setDiscount(Float value) {
        this.discount = value;
    }

    /**
     * Gets the value of the subTotal property.
     * 
     * @return possible object is {@link Float }
     * 
     */
    public Float getSubTotal() {
        return subTotal;
    }

    /**
     * Sets the value of the subTotal property.
     * 
     * @param value
     *            allowed object is {@link Float }
     * 
     */
    public void setSubTotal(Float value) {
        this.subTotal = value;
    }

    /**
     * Gets the value of the tax property.
     * 
     * @return possible object is {@link Float }
     * 
     */
    public Float getTax() {
        return tax;
    }

    /**
     * Sets the value of the tax property.
     * 
     * @param value
     *            allowed object is {@link Float }
     * 
     */
    public void setTax(Float value) {
        this.tax = value;
    }

    /**
     * Gets the value of the finalAmount property.
     * 
     * @return possible object is {@link Float }
     * 
     */
    public Float getFinalAmount() {
        return finalAmount;
    }

    /**
     * Sets the value of the finalAmount property.
     * 
     * @param value
     *            allowed object is {@link Float }
     * 
     */
    public void setFinalAmount(Float value) {
        this.finalAmount = value;
    }

    /**
     * Gets the value of the subscription property.
     * 
     * @return possible object is {@link Subscription }
     * 
     */
    public Subscription getSubscription() {
        return subscription;
    }

    /**
     * Sets the value of the subscription property.
     * 
     * @param value
     *            allowed object is {@link Subscription }
     * 
     */
    public void setSubscription(Subscription value) {
        this.subscription = value;
    }

    /**
     * Gets the value of the invoiceItems property.
     * 
     * @return possible object is {@link InvoiceItems }
     * 
     */
    public InvoiceItems getInvoiceItems() {
        return invoiceItems;
    }

    /**
     * Sets the value of the invoiceItems property.
     * 
     * @param value
     *            allowed object is {@link InvoiceItems }
     * 
     */
    public void setInvoiceItems(InvoiceItems value) {
        this.invoiceItems = value;
    }

	public Tenant getTenant() {
		return tenant;
	}

	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}

	public Owner getUser() {
		return user;
	}

	public void setUser(Owner user) {
		this.user = user;
	}

}
