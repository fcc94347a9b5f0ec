package com.pelvaro.cpbm.billing.export.transform.model;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB export view of a payment transaction, bound field by field; propOrder fixes the order of
 * child elements in the XML, so any field added must also be listed there.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "uuid", "type", "transactionId", "transactionTime", "transactedAmount", "amount",
        "state", "statusCode", "memo" })
public class PaymentTransaction {

    @XmlElement(name = "Uuid", required = true)
    protected String    uuid;
    @XmlElement(name = "Type", required = true)
    protected String    type;
    @XmlElement(name = "TransactionId", required = true)
    protected String    transactionId;
    @XmlElement(name = "TransactionTime", required = true)
    @XmlSchemaType(name = "dateTime")
    protected Date      transactionTime;
    // A primitive float is always written, so a missing source amount shows up as 0.0 rather than
    // being left out.
    @XmlElement(name = "TransactedAmount")
    protected float     transactedAmount;
    @XmlElement(name = "Amount")
    protected float     amount;
    @XmlElement(name = "State", required = true)
    protected String    state;
    @XmlElement(name = "StatusCode", required = true)
    protected String    statusCode;
    @XmlElement(name = "Memo", required = true)
    protected String    memo;

    // Copies a billing-model transaction into export form; a null source leaves every field at its
    // default (null strings, 0.0 amounts).
    public PaymentTransaction(com.galvedex.model.billing.PaymentTransaction pt) {
        if (pt != null) {
            if (pt.getAmount() != null) {
                // Converting to float can lose precision for large or finely scaled amounts, for
                // example more than about seven significant digits.
                this.amount = pt.getAmount().floatValue();
            }
            this.memo = pt.getMemo();
            // State and type are dereferenced with no null check, so a transaction lacking either
            // fails here with a NullPointerException.
            this.state = pt.getState().name();
            // String concatenation turns a null status code into the text "null" rather than a
            // null element.
            this.statusCode = "" + pt.getStatusCode();
            if (pt.getTransactedAmount() != null) {
                this.transactedAmount = pt.getTransactedAmount().floatValue();
            }
            this.transactionId = pt.getTransactionId();
            this.transactionTime = pt.getTransactionTime();
            this.type = pt.getType().name();
            this.uuid = pt.getUuid();
        }
    }

    // No-argument constructor required by JAXB for unmarshalling.
    public PaymentTransaction() {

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
     * Gets the value of the type property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setType(String value) {
        this.type = value;
    }

    /**
     * Gets the value of the transactionId property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getTransactionId() {
        return transactionId;
    }

    /**
     * Sets the value of the transactionId property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setTransactionId(String value) {
        this.transactionId = value;
    }

    /**
     * Gets the value of the transactionTime property.
     * 
     * @return possible object is {@link Date }
     * 
     */
    public Date getTransactionTime() {
        return transactionTime;
    }

    /**
     * Sets the value of the transactionTime property.
     * 
     * @param value
     *            allowed object is {@link Date }
     * 
     */
    public void setTransactionTime(Date value) {
        this.transactionTime = value;
    }

    /**
     * Gets the value of the transactedAmount property.
     * 
     */
    public float getTransactedAmount() {
        return transactedAmount;
    }

    /**
     * Sets the value of the transactedAmount property.
     * 
     */
    public void setTransactedAmount(float value) {
        this.transactedAmount = value;
    }

    /**
     * Gets the value of the amount property.
     * 
     */
    public float getAmount() {
        return amount;
    }

    /**
     * Sets the value of the amount property.
     * 
     */
    public void setAmount(float value) {
        this.amount = value;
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
     * Gets the value of the statusCode property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getStatusCode() {
        return statusCode;
    }

    /**
     * Sets the value of the statusCode property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setStatusCode(String value) {
        this.statusCode = value;
    }

    /**
     * Gets the value of the memo property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getMemo() {
        return memo;
    }

    /**
     * Sets the value of the memo property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setMemo(String value) {
        this.memo = value;
    }

}
