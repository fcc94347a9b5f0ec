/*
 * Computes a campaign-promotion percentage discount on an invoice when the tenant promotion in
 * effect is of PERCENTAGE type with a positive percent off. The base-class DiscountHelper finds
 * the promotion and applies the renewal rule, and computePromotionPercentDiscount applies the
 * percent to the whole invoice amount. Outside preview mode the percentage is logged, a DISCOUNT
 * invoice item is appended, and the amount is moved from the invoice's subtotal, amount and amount
 * due into its discount amount. Unlike the amount-off engine, it reports no usage to the promotion
 * service.
 */
package com.galvedex.component.discount.policy;

import com.galvedex.model.CampaignPromotion;
import com.galvedex.model.Invoice;
import com.galvedex.model.InvoiceItem;
import com.galvedex.utils.BillingActivityWriter;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Discount engine calculator based on CampaignPromotion.DiscountType.PERCENTAGE
 */
public class PercentDiscountEngine extends DiscountEngine {

    PercentDiscountEngine() {
    }

    private final Logger logger = Logger.getLogger(PercentDiscountEngine.class);

    @Override
    public BigDecimal compute(Invoice invoice, List<InvoiceItem> invoiceItemsToBeProcessed,
                    Date serviceStart, Date serviceEnd, boolean previewMode) {

        // Looks up the trial or as-of-serviceEnd tenant promotion; a null promotion or any other
        // discount type yields zero.
        DiscountHelper discountHelper = new DiscountHelper(invoice, serviceStart, serviceEnd);
        CampaignPromotion promotion = discountHelper.getPromotion();
        BigDecimal discountAmount = BigDecimal.ZERO;

        if (promotion != null
            && promotion.getDiscountType() == CampaignPromotion.DiscountType.PERCENTAGE) {
            if (promotion.getPercentOff() != null
                && promotion.getPercentOff().compareTo(BigDecimal.ZERO) > 0) {

                BigDecimal percentOff = promotion.getPercentOff();

                InvoiceItem discountItem = null;

                // A renewal invoice gets no discount unless the tenant is on trial or a promotion
                // is still active the day after serviceEnd; in that case the method returns zero.
                if (invoice.getType().equals(Invoice.Type.Renewal)
                    && !discountHelper.renewalCanBeDiscounted()) {
                    logger.debug("Renewal Cannot be Discounted for invoice id:" + invoice.getId()
                                 + " Service Start Date:" + serviceStart.toString()
                                 + " Service End Date:" + serviceEnd.toString());
                } else {
                    BigDecimal totalAmount = invoice.getAmount();

                    discountAmount =
                                computePromotionPercentDiscount(invoice, totalAmount, percentOff,
                                    previewMode);

                    if (!previewMode) {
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

        } else {
            discountAmount = BigDecimal.ZERO;
        }
        return discountAmount;
    }

    private BigDecimal computePromotionPercentDiscount(Invoice invoice,
                                                       BigDecimal totalQualifiedSpent,
                                                       BigDecimal percentageDiscount,
                                                       boolean previewMode) {
        // A zero base returns zero without writing to the activity log.
        if (totalQualifiedSpent.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }

        BigDecimal discount = BigDecimal.ZERO;
        if (!previewMode) {
            BillingActivityWriter.writeln("\n Promotion Discounts percentage@ " + percentageDiscount
                                          + "\n");
        }
        // Example: an amount of 80.00 at 12.5 percent gives 80.00 × 12.5 = 1000.000, and dividing
        // by 100 gives 10.000, keeping the product's scale of 3.
        discount =
                    totalQualifiedSpent.multiply(percentageDiscount).divide(BigDecimal.valueOf(100));

        return discount;
    }

}
