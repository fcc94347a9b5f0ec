package com.galvedex.persistence.hibernate;

import com.galvedex.model.CampaignPromotion;
import com.galvedex.model.PromotionToken;
import com.galvedex.persistence.PromotionTokenDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("promotionTokensDAO")
public class PromotionTokenDAOImpl extends GenericHibernateDAO<PromotionToken> implements PromotionTokenDAO {

	/* (non-Javadoc)
	 * @see com.galvedex.persistence.PromotionTokenDAO#findByCode(java.lang.String)
	 */
	public PromotionToken findByCode( String code )
	{
		// Expects at most one token per code.
		Map<String, Object> conditions = getConditionsTemplate();	
        conditions.put( "code", code );        
        return findDistinctByCriteria( conditions );
	}
	
	
	/* (non-Javadoc)
	 * @see com.galvedex.persistence.PromotionTokenDAO#findAllByCampaign(com.galvedex.model.CampaignPromotion)
	 */
	public List<PromotionToken> findAllByCampaign( CampaignPromotion promotion )
	{
		// A null SearchParams leaves order and paging to the generic DAO.
		return findAllByCampaign( promotion, null );
	}

	/**
	 * Query the Promotion codes based on a campaign
	 * @param promotion - The campaign for which the codes are to be queried
	 * @param params - Parameters which allow configuration of the query
	 * @return A list of all the promotion codes
	 */
	public List<PromotionToken> findAllByCampaign( CampaignPromotion promotion, SearchParams params )
	{
		// Returns all tokens of the campaign, paged or ordered only if params say so.
		Map<String, Object> conditions = getConditionsTemplate();	
        conditions.put( "campaignPromotion", promotion );
        
        return findByCriteria( params, conditions );        
	}

	
}
