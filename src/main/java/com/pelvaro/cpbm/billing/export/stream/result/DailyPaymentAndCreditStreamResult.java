package com.pelvaro.cpbm.billing.export.stream.result;

import com.pelvaro.cpbm.billing.export.model.StreamResult;
import com.pelvaro.cpbm.billing.export.transform.model.Payment;
import com.galvedex.model.billing.SalesLedgerCreditRecord;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.collections.CollectionUtils;

/**
 * JAXB root for payments and credits. The list starts null and is created on first access, so an
 * empty result marshals with no Payment elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "payment" })
@XmlRootElement(name = "Payments")
public class DailyPaymentAndCreditStreamResult implements StreamResult {

    @XmlElement(name = "Payment")
    protected List<Payment> payment;

    // Null or empty input leaves the list unset. Otherwise there is one Payment per credit record,
    // in input order, added through the getter so the list is created lazily.
    public DailyPaymentAndCreditStreamResult(List<SalesLedgerCreditRecord> salesLedgerCreditRecords) {
        if (CollectionUtils.isNotEmpty(salesLedgerCreditRecords)) {
            for (SalesLedgerCreditRecord salesLedgerCreditRecord : salesLedgerCreditRecords) {
                this.getPayment().add(new Payment(salesLedgerCreditRecord));
            }
        }
    }

    public DailyPaymentAndCreditStreamResult() {
    }

    /**
     * Gets the value of the payment property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE>
     * method for the payment property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getPayment().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link Payment }
     * 
     * 
     */
    public List<Payment> getPayment() {
        // Lazy creation means callers never receive null, even on an instance built by the
        // no-argument constructor that JAXB uses.
        if (payment == null) {
            payment = new ArrayList<Payment>();
        }
        return this.payment;
    }

}
