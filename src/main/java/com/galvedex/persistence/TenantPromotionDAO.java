package com.galvedex.persistence;

import com.galvedex.model.PromotionToken;
import com.galvedex.model.Tenant;
import com.galvedex.model.TenantPromotion;

import java.util.Date;
import java.util.List;

/**
 * Persistence for TenantPromotion records on top of GenericDAO. The added lookups go either by the
 * PromotionToken a promotion came from or by tenant and date.
 */
public interface TenantPromotionDAO extends GenericDAO<TenantPromotion> {

	/**
	 * Finds the tenant promotions associated with the given promotion token.
	 * 
	 * @param token
	 */
	public List<TenantPromotion> findByPromotionToken(PromotionToken token);

	/**
	 * Finds the active tenant promotions associated with the given promotion
	 * token.
	 * 
	 * @param token
	 */
	public List<TenantPromotion> findActivePromotionByPromotionToken(
			PromotionToken token);

	/**
	 * Finds the tenant promotion of the given tenant that is active as of the
	 * given date.
	 * 
	 * @param tenant
	 * @param asOfDate
	 */
	public TenantPromotion findByTenantAndActiveAsOf(Tenant tenant,
			Date asOfDate);

	/**
	 * Finds the trial promotion of the given tenant.
	 * 
	 * @param tenant
	 */
	public TenantPromotion findTenantPromotionForTrial(Tenant tenant);
}
