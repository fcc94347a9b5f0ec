/*
 * Reads CampaignPromotion rows either one unfiltered page at a time or singly by code.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.CampaignPromotion;
import com.galvedex.persistence.CampaignPromotionDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("campaignPromotionsDAO")
public class CampaignPromotionDAOImpl extends GenericHibernateDAO<CampaignPromotion> implements CampaignPromotionDAO {
    @Override
    public List<CampaignPromotion> getCampaignPromotions(int page, int perPage) {
        SearchParams params = new SearchParams();
        // Pages start at 1: page 3 with perPage 20 gives offset (3 - 1) * 20 = 40 and at most 20
        // rows, so rows 41 to 60.
        int offset = (page - 1) * perPage;
        params.setStart(offset);
        params.setMaxResults(perPage);
        // The empty map sets no condition, so every promotion can appear on the page.
        Map<String, Object> conditions = new HashMap<String, Object>();
        return findByCriteria(params, conditions);
    }

    @Override
    public CampaignPromotion findByCode(String code) {
        Map<String, Object> conditions = new HashMap<String, Object>();
        conditions.put("code", code);
        return findDistinctByCriteria(conditions);
    }
}
