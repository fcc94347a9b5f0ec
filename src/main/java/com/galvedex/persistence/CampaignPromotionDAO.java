/*
 * Adds a CampaignPromotion lookup by code and a paged listing that takes a first-result offset and
 * a maximum result count.
 */
package com.galvedex.persistence;

import com.galvedex.model.CampaignPromotion;

import java.util.List;

public interface CampaignPromotionDAO extends GenericDAO<CampaignPromotion> {
	public CampaignPromotion findByCode(String code);
	public List<CampaignPromotion> getCampaignPromotions(int firstResult, int maxResults);
	
}
