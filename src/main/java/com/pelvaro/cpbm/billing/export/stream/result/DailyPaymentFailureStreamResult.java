package com.pelvaro.cpbm.billing.export.stream.result;

import com.pelvaro.cpbm.billing.export.model.StreamResult;
import com.pelvaro.cpbm.billing.export.transform.model.PaymentFailure;
import com.galvedex.model.billing.PaymentTransaction;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.collections.CollectionUtils;

/**
 * JAXB root for failed payments; propOrder fixes paymentFailure as the only child sequence. The
 * list is created lazily as in the other results.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "paymentFailure" })
@XmlRootElement(name = "PaymentFailures")
public class DailyPaymentFailureStreamResult implements StreamResult {
    @XmlElement(name = "PaymentFailure")
    protected List<PaymentFailure> paymentFailure;

    public DailyPaymentFailureStreamResult() {
    }

    // Null or empty input leaves the list unset. Otherwise there is one PaymentFailure per
    // transaction, in input order.
    public DailyPaymentFailureStreamResult(List<PaymentTransaction> paymentFailureTransactions) {
        if (CollectionUtils.isNotEmpty(paymentFailureTransactions)) {
            for (PaymentTransaction paymentTransaction : paymentFailureTransactions) {
                this.getPaymentFailure().add(new PaymentFailure(paymentTransaction));
            }
        }
    }

    /**
     * Gets the value of the paymentFailure property.
     *
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE>
     * method for the paymentFailure property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     *
     * <pre>
     * getPaymentFailure().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list {@link PaymentFailure }
     *
     *
     */
    public List<PaymentFailure> getPaymentFailure() {
        // Creating the list here keeps the getter from returning null, whichever constructor built
        // the instance.
        if (paymentFailure == null) {
            paymentFailure = new ArrayList<PaymentFailure>();
        }
        return this.paymentFailure;
    }
}
