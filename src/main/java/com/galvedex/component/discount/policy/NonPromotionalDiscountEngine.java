/*
 * Computes a percentage discount for tenants whose extra account information carries a positive
 * discount percent, independent of any campaign promotion. compute applies that percent to the
 * whole invoice amount through computeNonPromotionPercentDiscount. Outside preview mode it logs
 * the percentage to the billing activity writer, appends a DISCOUNT invoice item, and moves the
 * amount from the invoice's subtotal, amount and amount due into its discount amount. In preview
 * mode the invoice is left unchanged and only the figure is returned; tenants without a positive
 * percent get zero.
 */
package com.galvedex.component.discount.policy;

import com.galvedex.model.Invoice;
import com.galvedex.model.InvoiceItem;
import com.galvedex.model.Tenant;
import com.galvedex.utils.BillingActivityWriter;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Compute discounts for non-promotional tenants
 */
public class NonPromotionalDiscountEngine extends DiscountEngine {

    NonPromotionalDiscountEngine() {
    }

    private final Logger logger = Logger.getLogger(NonPromotionalDiscountEngine.class);

    @Override
    public BigDecimal compute(Invoice invoice, List<InvoiceItem> invoiceItemsToBeProcessed,
                    Date serviceStart, Date serviceEnd, boolean previewMode) {
        Tenant tenant = invoice.getTenant();
        BigDecimal discountAmount = BigDecimal.ZERO;
        // only tenants with a positive non-promotional discount percent get a discount
        if (tenant.getTenantExtraInformation() != null
            && tenant.getTenantExtraInformation().getDiscountPercent() != null
            && tenant.getTenantExtraInformation().getDiscountPercent().compareTo(BigDecimal.ZERO) > 0) {

            BigDecimal percentageDiscount =
                        tenant.getTenantExtraInformation().getDiscountPercent();

            // Built with the flag-only constructor, so no promotion lookup or promotion service
            // call is made here.
            DiscountHelper discountHelper = new DiscountHelper(true);
            InvoiceItem discountItem = null;

            if (invoice.getType().equals(Invoice.Type.Renewal) && !discountHelper.renewalCanBeDiscounted()) {
                logger.debug("Renewal Cannot be Discounted for invoice id:" + invoice.getId()
                             + " Service Start Date:" + serviceStart.toString()
                             + " Service End Date:" + serviceEnd.toString());
            } else {
                // The base is the invoice's current amount, which the other engines' non-preview
                // branches also reduce, so the result depends on which engine runs first.
                BigDecimal totalAmount = invoice.getAmount();

                discountAmount =
                            computeNonPromotionPercentDiscount(totalAmount, percentageDiscount);

                if (!previewMode) {
                    BillingActivityWriter.writeln("\n non-promotional Discounts percentage@ "
                                                  + percentageDiscount + "\n");
                    discountItem =
                                new InvoiceItem(invoice, InvoiceItem.ChargeType.DISCOUNT,
                                    discountAmount, serviceStart, serviceEnd);

                    invoice.getInvoiceItems().add(discountItem);

                    invoice.setDiscountAmount(invoice.getDiscountAmount().add(discountAmount));
                    invoice.setSubTotal(invoice.getSubTotal().subtract(discountAmount));
                    invoice.setAmount(invoice.getAmount().subtract(discountAmount));
                    invoice.setAmountDue(invoice.getAmountDue().subtract(discountAmount));
                }
            }
        }
        return discountAmount;
    }

    private BigDecimal computeNonPromotionPercentDiscount(BigDecimal totalQualifiedSpent,
                                                          BigDecimal percentageDiscount) {
        if (totalQualifiedSpent.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }

        // Dividing by 100 always ends in a finite decimal, so no rounding mode is needed; for
        // example, 250.00 at 15 percent gives 3750.00 / 100 = 37.50.
        return totalQualifiedSpent.multiply(percentageDiscount).divide(BigDecimal.valueOf(100));
    }

}
