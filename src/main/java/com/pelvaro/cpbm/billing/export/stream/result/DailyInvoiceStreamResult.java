package com.pelvaro.cpbm.billing.export.stream.result;

import com.pelvaro.cpbm.billing.export.model.StreamResult;
import com.pelvaro.cpbm.billing.export.transform.model.Invoice;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB root for the daily invoice export; each invoice of the list becomes one Invoice child, in
 * input order.
 */
@XmlRootElement(name = "Invoices")
@XmlAccessorType(XmlAccessType.FIELD)
public class DailyInvoiceStreamResult implements StreamResult {
    /**
     * Each list element is written as an Invoice element directly under the Invoices root, with no
     * wrapper element.
     */
    @XmlElement(name = "Invoice")
    List<Invoice> invoice = new ArrayList<Invoice>();

    public DailyInvoiceStreamResult() {
    }

    /**
     * A null list yields an empty result.
     */
    public DailyInvoiceStreamResult(List<Invoice> invoices) {
        if (invoices != null) {
            // The elements are copied into this object's own list, so later changes to the
            // argument list do not affect the result.
            invoice.addAll(invoices);
        }
    }
}
