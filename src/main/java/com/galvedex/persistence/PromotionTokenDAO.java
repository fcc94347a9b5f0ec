package com.galvedex.persistence;

import com.galvedex.model.CampaignPromotion;
import com.galvedex.model.PromotionToken;
import com.galvedex.portal.config.SearchParams;

import java.util.List;

/**
 * Tokens, looked up by code or by campaign, the latter with optional paging through SearchParams.
 */
public interface PromotionTokenDAO extends GenericDAO<PromotionToken> {
    
	/**
	 * To find promotion token by code
	 * @param tokenCode
	 * @return
	 */
    public PromotionToken findByCode(String tokenCode);
    
    /**
     * To find all tokens by campaign
     * @param campaign
     * @return
     */
    public List<PromotionToken> findAllByCampaign(CampaignPromotion campaign);
    
    /**
     * To find limited number of tokens by campaign
     * @param campaign
     * @param searchParams
     * @return
     */
    public List<PromotionToken> findAllByCampaign(CampaignPromotion campaign, SearchParams searchParams);
    
}
