package com.galvedex.component.discount.policy;

import com.galvedex.component.rate.filter.RateAdjuster;
import com.galvedex.model.CampaignPromotion;
import com.galvedex.model.Invoice;
import com.galvedex.model.Tenant;
import com.galvedex.model.TenantPromotion;
import com.galvedex.service.PromotionService;
import com.galvedex.utils.DateUtils;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The base class for discount computation. Serves as the abstraction of the discount algorithms
 * based on different discount types, whether percentage off, amount off, non-promotional, etc.
 */
public abstract class DiscountEngine implements RateAdjuster {
    /**
     * Injected by Spring; DiscountHelper's invoice-based constructor needs it.
     */
    @Autowired
    protected PromotionService promotionService;

    /**
     * Defaults to false; engines here discount the whole invoice amount and do not read this flag.
     */
    protected boolean processItemIndividually = false;

    public void setProcessItemIndividually(boolean processItemIndividually) {
        this.processItemIndividually = processItemIndividually;
    }

    public boolean isProcessItemIndividually() {
        return processItemIndividually;
    }

    /**
     * Helper class to find the promotion in effect and whether a renewal can be discounted.
     */
    class DiscountHelper {
        /**
         * Stays null when no promotion is found; the percent and amount engines then skip the
         * discount.
         */
        private TenantPromotion tenantPromotion = null;
        private CampaignPromotion promotion = null;
        private boolean renewalCanBeDiscounted = false;
        private Date nextServiceStartDate = null;
        private Date nextServiceEndDate = null;

        /**
         * Directly specifies whether renewal can be discounted. Used for independent discount
         * selectors/filters (e.g.: non-promotional discount)
         * 
         * @param renewalCanBeDiscounted
         */
        DiscountHelper(boolean renewalCanBeDiscounted) {
            // No promotion lookup is done, so the promotion and tenant promotion stay null.
            this.renewalCanBeDiscounted = renewalCanBeDiscounted;
        }

        /**
         * For discount filters that rely on the existence of a TenantPromotion.
         * 
         * @param invoice
         * @param serviceStart
         * @param serviceEnd
         */
        DiscountHelper(Invoice invoice, Date serviceStart, Date serviceEnd) {
            Tenant tenant = invoice.getTenant();

            // find promotion in effect for this period of service
            if (tenant.getAccountType().isTrial()) {
                tenantPromotion =
                            promotionService.findTenantPromotionForTrialTenant(tenant);
                renewalCanBeDiscounted = true;
            } else {
                // the promotion active as of the end of the service
                tenantPromotion =
                            promotionService.findActiveTenantPromotionAsOf(tenant, serviceEnd);
            }

            if (tenantPromotion != null) {
                // Assumes every tenant promotion has a token that links to a campaign promotion.
                promotion = tenantPromotion.getPromotionToken().getCampaignPromotion();

                // if there is an active promotion the next day after the end of this service,
                // then we can discount the renewal
                Date renewalDate = DateUtils.addOneDay(serviceEnd);
                if (promotionService.findActiveTenantPromotionAsOf(tenant, renewalDate) != null) {
                    renewalCanBeDiscounted = true;
                }
            }
        }

        public TenantPromotion getTenantPromotion() {
            return tenantPromotion;
        }

        public CampaignPromotion getPromotion() {
            return promotion;
        }

        public Date getNextServiceStartDate() {
            return nextServiceStartDate;
        }

        public void setNextServiceStartDate(Date nextServiceStartDate) {
            this.nextServiceStartDate = nextServiceStartDate;
        }

        public Date getNextServiceEndDate() {
            return nextServiceEndDate;
        }

        public void setNextServiceEndDate(Date nextServiceEndDate) {
            this.nextServiceEndDate = nextServiceEndDate;
        }

        public boolean renewalCanBeDiscounted() {
            return renewalCanBeDiscounted;
        }
    }

    /**
     * Works out the part of a service period that a tenant promotion covers.
     */
    class DiscountParam {
        Date discountStart;
        Date discountEnd;
        Date promotionEndDate;
        private boolean hasDiscount = true;

        public Date getDiscountStart() {
            return discountStart;
        }

        public void setDiscountStart(Date discountStart) {
            this.discountStart = discountStart;
        }

        public Date getDiscountEnd() {
            return discountEnd;
        }

        public void setDiscountEnd(Date discountEnd) {
            this.discountEnd = discountEnd;
        }

        /**
         * Discount Param check to ensure that discount period isn't past the promotion's end date.
         * 
         * @param discount
         * @param serviceStart
         * @param serviceEnd
         */
        DiscountParam(TenantPromotion discount, Date serviceStart, Date serviceEnd) {
            discountStart = discount.getStartDate();
            // The promotion counts as ended on its end date, so one ending exactly on the service
            // start gives no discount.
            if (discountStart.after(serviceEnd)
                || (discount.getEndDate() != null && !discount.getEndDate().after(serviceStart))) {
                // the entire service doesn't qualify for discount if promotion's start time is
                // after the end of the service -- OR -- the promotion ended on or before the start
                // of the service
                setHasDiscount(false);
            } else {
                // compute the discount start date
                if (serviceStart.after(discountStart)) {
                    // The discount cannot begin before the service starts.
                    discountStart = serviceStart;
                }

                // compute the end of discount
                discountEnd = serviceEnd;
                if (discount.getEndDate() != null) {
                    promotionEndDate = discount.getEndDate();

                    // if the promotion ends on or before the end of the service, the discount
                    // ends the day before the promotion's end date
                    if (!discount.getEndDate().after(serviceEnd)) {
                        // A promotion ending on the 15th, inside a service that runs to the 20th,
                        // gives a discount through the 14th.
                        discountEnd = DateUtils.minusOneDay(discount.getEndDate());
                    }
                }
            }
        }

        public void setPromotionEndDate(Date promotionEnd) {
            promotionEndDate = promotionEnd;
        }

        public Date getPromotionEndDate() {
            return promotionEndDate;
        }

        /**
         * True means the period qualifies for a discount, whatever the parameter name suggests.
         */
        public void setHasDiscount(boolean noDiscount) {
            this.hasDiscount = noDiscount;
        }

        public boolean hasQualifiedSpentForDiscount() {
            return hasDiscount;
        }
    }
}
