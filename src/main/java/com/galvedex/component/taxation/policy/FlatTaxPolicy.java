/*
 * Applies one flat percentage tax. compute(amount) returns the tax on an amount, and the invoice
 * form taxes the invoice total and, outside preview mode, books that tax onto the invoice.
 */
package com.galvedex.component.taxation.policy;

import com.galvedex.model.Invoice;
import com.galvedex.model.InvoiceItem;
import com.galvedex.service.TaxEngine;
import com.galvedex.utils.BillingActivityWriter;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class FlatTaxPolicy implements TaxEngine {

    /**
     * Static, so every instance and DefaultPreAuthStrategyImpl read the same rate, and the
     * instance setter changes it for all of them.
     */
    public static String flatTaxPercent = "0.00";

    public void setFlatTaxPercent(String flatTaxPercent) {
        FlatTaxPolicy.flatTaxPercent = flatTaxPercent;
    }

    public String getFlatTaxPercent() {
        return flatTaxPercent;
    }

    public BigDecimal compute(Invoice invoice, List<InvoiceItem> invoiceItemsToBeProcessed, Date serviceStart,
            Date serviceEnd, boolean previewMode) {
        BigDecimal flatTaxPercent = new BigDecimal(FlatTaxPolicy.flatTaxPercent);
        BigDecimal taxableAmount = invoice.getAmount();
        BigDecimal totalTaxOnInvoice = BigDecimal.ZERO;

        // The tax is taken from the invoice amount before that amount is raised by the tax below.
        totalTaxOnInvoice = compute(taxableAmount);

        // Preview mode only returns the tax and leaves the invoice untouched.
        if (!previewMode) {
            BillingActivityWriter.writeln("\n Tax pc@ " + flatTaxPercent + "\n");

            InvoiceItem taxItem = new InvoiceItem(invoice, InvoiceItem.ChargeType.TAX, totalTaxOnInvoice, serviceStart,
                    serviceEnd);
            invoice.getInvoiceItems().add(taxItem);
            invoice.setTaxAmount(invoice.getTaxAmount().add(totalTaxOnInvoice));
            invoice.setAmount(invoice.getAmount().add(totalTaxOnInvoice));
            invoice.setAmountDue(invoice.getAmountDue().add(totalTaxOnInvoice));
        }
        return totalTaxOnInvoice;
    }

    @Override
    public BigDecimal compute(BigDecimal amount) {
        // No rounding is applied: 200.00 at "7.50" gives 1500.0000 / 100 = 15.0000.
        return amount.multiply(new BigDecimal(flatTaxPercent)).divide(BigDecimal.valueOf(100));
    }
}
