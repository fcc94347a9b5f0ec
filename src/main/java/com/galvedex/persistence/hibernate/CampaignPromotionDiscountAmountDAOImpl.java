/*
 * Looks up the per-currency discount amounts of a CampaignPromotion. One finder lists every amount
 * for a promotion; the other also narrows by currency and asks for a single match.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.CampaignPromotion;
import com.galvedex.model.CampaignPromotionDiscountAmount;
import com.galvedex.model.CurrencyValue;
import com.galvedex.persistence.CampaignPromotionDiscountAmountDAO;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("campaignPromotionDiscountAmountDAO")
public class CampaignPromotionDiscountAmountDAOImpl extends
		GenericHibernateDAO<CampaignPromotionDiscountAmount> implements
		CampaignPromotionDiscountAmountDAO {

	@Override
	public List<CampaignPromotionDiscountAmount> findByCampaign(CampaignPromotion promotion) {
		Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("campaignPromotion", promotion);
		return findByCriteria(null, conditions);
	}

	@Override
	public CampaignPromotionDiscountAmount findByCampaignAndCurrency(	CampaignPromotion promotion, CurrencyValue currency) {
		Map<String, Object> conditions = getConditionsTemplate();
		// Promotion and currency share one conditions map, so the lookup targets the amount for
		// that promotion in that currency value.
		conditions.put("campaignPromotion", promotion);
		conditions.put("currencyValue", currency);
		return findDistinctByCriteria(conditions);
	}

}
