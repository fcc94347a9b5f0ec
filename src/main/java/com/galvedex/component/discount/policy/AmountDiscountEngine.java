/*
 * Computes a fixed amount-off discount for an invoice from the tenant promotion in effect, taking
 * the smaller of the promotion's unused discount balance and the invoice amount. compute uses the
 * base class's DiscountHelper to find the promotion and decide whether a renewal may be
 * discounted, then hands the cap to computeMaxDiscountAmount. Outside preview mode it appends a
 * DISCOUNT invoice item, lowers the invoice's amount, amount due and subtotal, raises its discount
 * amount, and reports the amount taken to the promotion service. In preview mode it only returns
 * the figure.
 */
package com.galvedex.component.discount.policy;

import com.galvedex.model.CampaignPromotion;
import com.galvedex.model.Invoice;
import com.galvedex.model.InvoiceItem;
import com.galvedex.model.TenantPromotion;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Discount engine calculator based on CampaignPromotion.DiscountType.FIXED_AMOUNT
 */
public class AmountDiscountEngine extends DiscountEngine {

    private final Logger logger = Logger.getLogger(AmountDiscountEngine.class);

    /**
     * Package-private, so instances are created only from within this package.
     */
    AmountDiscountEngine() {
    }

    @Override
    public BigDecimal compute(Invoice invoice, List<InvoiceItem> invoiceItemsToBeProcessed,
                    Date serviceStart, Date serviceEnd, boolean previewMode) {
        BigDecimal totalDiscount = BigDecimal.ZERO;
        // The helper finds the trial tenant's promotion, or otherwise the one active as of
        // serviceEnd. It allows renewal discounts for trial tenants, or when a promotion is still
        // active the day after serviceEnd.
        DiscountHelper discountHelper = new DiscountHelper(invoice, serviceStart, serviceEnd);

        CampaignPromotion promotion = discountHelper.getPromotion();
        TenantPromotion tenantPromotion = discountHelper.getTenantPromotion();
        // only interested in amount off promotion with some discount left
        if (promotion != null
            && promotion.getDiscountType() == CampaignPromotion.DiscountType.FIXED_AMOUNT
            && tenantPromotion.getUnusedDiscount() != null
            && tenantPromotion.getUnusedDiscount().compareTo(BigDecimal.ZERO) > 0) {

            BigDecimal maxAmountOff = tenantPromotion.getUnusedDiscount();
            if (maxAmountOff != null && maxAmountOff.compareTo(BigDecimal.ZERO) > 0) {

                InvoiceItem discountItem = null;

                if (invoice.getType().equals(Invoice.Type.Renewal)
                    && !discountHelper.renewalCanBeDiscounted()) {
                    logger.debug("Renewal Cannot be Discounted for invoice id:" + invoice.getId()
                                 + " Service Start Date:" + serviceStart.toString()
                                 + " Service End Date:" + serviceEnd.toString());
                } else {

                    // the entire order amount for an invoice is considered for amount-off discount
                    // calculation
                    BigDecimal totalAmount = invoice.getAmount();

                    // Example: an unused balance of 50 and an invoice amount of 30 give a discount
                    // of 30; with an amount of 80 the discount is 50.
                    totalDiscount = computeMaxDiscountAmount(invoice, totalAmount, maxAmountOff,
                        previewMode);

                    // Preview returns the figure without touching the invoice or the promotion's
                    // usage.
                    if (!previewMode) {
                        discountItem = new InvoiceItem(invoice, InvoiceItem.ChargeType.DISCOUNT,
                            totalDiscount, serviceStart, serviceEnd);

                        invoice.getInvoiceItems().add(discountItem);
                        invoice.setDiscountAmount(invoice.getDiscountAmount().add(totalDiscount));
                        invoice.setAmount(invoice.getAmount().subtract(totalDiscount));
                        invoice.setAmountDue(invoice.getAmountDue().subtract(totalDiscount));
                        invoice.setSubTotal(invoice.getSubTotal().subtract(totalDiscount));

                        // Reported after the invoice totals change, with the same amount that was
                        // subtracted from them.
                        promotionService.discountTakenForPromotion(tenantPromotion, totalDiscount);
                    }
                }
            }

        } else {
            totalDiscount = BigDecimal.ZERO;
        }
        return totalDiscount;
    }

    private BigDecimal computeMaxDiscountAmount(Invoice invoice, BigDecimal totatCharges,
                                                BigDecimal maxAmountOff, boolean previewMode) {

        if (totatCharges.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }

        // the discount is the maximum allowed amount, capped at the total charges
        BigDecimal nonRenewalDiscount = maxAmountOff;

        // Taking the smaller value keeps the invoice amount minus the discount at or above zero.
        if (totatCharges.compareTo(maxAmountOff) < 0) {
            nonRenewalDiscount = totatCharges;
        }

        return nonRenewalDiscount;
    }

}
