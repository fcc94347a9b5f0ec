/*
 * Declares CampaignPromotionDiscountAmount queries: all amounts of one CampaignPromotion as a
 * list, or the single amount for a given promotion and CurrencyValue pair.
 */
package com.galvedex.persistence;

import com.galvedex.model.CampaignPromotion;
import com.galvedex.model.CampaignPromotionDiscountAmount;
import com.galvedex.model.CurrencyValue;

import java.util.List;

public interface CampaignPromotionDiscountAmountDAO
		extends
		GenericDAO<CampaignPromotionDiscountAmount> {
	public List<CampaignPromotionDiscountAmount> findByCampaign(
			CampaignPromotion campaignPromotion);
	
	public CampaignPromotionDiscountAmount findByCampaignAndCurrency(final CampaignPromotion campaignPromotion,
	        final CurrencyValue currency);
}
