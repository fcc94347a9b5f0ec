package com.galvedex.service;

import com.galvedex.model.CampaignPromotion;
import com.galvedex.model.Channel;
import com.galvedex.model.PromotionSignup;
import com.galvedex.model.PromotionToken;
import com.galvedex.model.Tenant;
import com.galvedex.model.TenantPromotion;
import com.galvedex.service.exceptions.TrialCodeInvalidException;
import com.galvedex.service.exceptions.TrialMaxAccountReachedException;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Service interface for on-demand promotions
 */
public interface PromotionService {

    /**
     * Find campaign promotion by token
     * 
     * @param token
     *            promotion token
     * @return CampaignPromotion
     */
    CampaignPromotion locatePromotionByToken(String token);

    /**
     * list campaigns By {maxResults, firstResult} 
     *      
     * @return List<CampaignPromotion> Promotions
     */

    List<CampaignPromotion> listCampaignPromotions(int maxResults, int firstResult);
    
    /**
     * Creates a campaign promotion
     * 
     * @param promotion
     *            campaign promotion
     * @return CampaignPromotion
     */
    @Deprecated
    CampaignPromotion createCampaign(CampaignPromotion promotion);

    /**
     * Merge and Persist Campaign Promotion.
     */
    @Deprecated
    CampaignPromotion mergeCampaignPromotion(CampaignPromotion promotion);

    /**
     * Find campaign promotion by code
     * 
     * @param code
     *            campaign code
     * @return CampaignPromotion
     */
    CampaignPromotion locateCampaignByCode(String code);

    /**
     * Find promotion token object by token.
     * 
     * @param token
     *            promotion token
     * @return PromotionToken
     */
    PromotionToken locatePromotionTokenByCode(String token);

    /**
     * Generates the promotion token.
     * 
     * @param campaignCode
     *            code of the campaign
     * @param signUp
     * @return the promotion token object
     */
    PromotionToken generatePromotionalToken(String campaignCode, PromotionSignup signUp);

    /**
     * validates if the promotion token is eligible for signup. If its already used then it returns false else returns
     * true.
     * 
     * @param token
     * 
     * @return boolean isValid
     */
    boolean validatePromotionalToken(String token);

    /**
     * Finds the signup for the given sign-up id
     * 
     * @param signupId
     * @return PromotionSignup promoSignUp
     */
    PromotionSignup locatePromotionSignUpByCode(String signupId);

    /**
     * Save the promotion token.
     * 
     * @param token
     */
    PromotionToken saveToken(PromotionToken token);

    /**
     * Locates the CampaignPromotion for the given campaign id
     * 
     * @param campaignId
     * @return CampaignPromotion
     */
    CampaignPromotion locateCampaignById(String campaignId);

    /**
     * Finds the promotion currency for the given campaign Code.
     * 
     * @param campaignCode
     * @return Currency
     */
    Currency getPromotionalCurrency(String campaignCode);

    /**
     * Finds the signup for the given email id
     * 
     * @param email
     * @return PromotionSignup
     */
    PromotionSignup locatePromotionSignUpByEmail(String email);

    /**
     * Generates the promotion token without email
     * 
     * @param promotion
     *            the campaign promotion
     * @return the promotion token object
     */
    PromotionToken generatePromotionalToken(CampaignPromotion promotion);

    /**
     * Can be used to get promotions assosiated for a campaign
     * 
     * @param promotionCampaign
     * @return tokens
     */
    List<PromotionToken> listTokensByCampaign(CampaignPromotion promotionCampaign);

    /**
     * Can be used to get promotions assosiated for a campaign with pagination
     * 
     * @param promotionCampaign
     * @param maxResults
     * @param firstResult
     * @return tokens
     */
    List<PromotionToken> listTokensByCampaign(CampaignPromotion promotionCampaign, Integer maxResults,
            Integer firstResult);

    /**
     * Create a tenant promotion object for the given tenant. This will be called after tenant creation with code from trial UI.
     * Removes the items if already preset. Sets the campaign plan for the tenant and set the items. 
     * 
     * @param code
     * @param tenant
     * @return TenantPromotion
     * @throws TrialCodeInvalidException 
     * @throws TrialMaxAccountReachedException 
     */
    TenantPromotion createTenantPromotion(String code, Tenant tenant) throws TrialCodeInvalidException, TrialMaxAccountReachedException;

    /**
     * Terminate the campaign promotion of the given tenant.
     * 
     * @param tenant
     */
    void terminateTenantPromotion(Tenant tenant);

    /**
     * Finds the active tenant promotions for the tenant as of the given date.
     * 
     * @param forTenant
     * @param aptCodeValidationDate
     * @return TenantPromotion
     */
    TenantPromotion findActiveTenantPromotionAsOf(Tenant forTenant, Date aptCodeValidationDate);

    /**
     * Gets the discount amount for the tenant under the given campaign promotion.
     * 
     * @param campaignPromotion
     * @param tenant
     * @return the discount amount
     */
    BigDecimal getDiscountAmountForTenant(CampaignPromotion campaignPromotion, Tenant tenant);

    /**
     * Mark the discount taken for the tenantPromotion.
     * 
     * @param tenantPromotion
     * @param toApply
     */
    void discountTakenForPromotion(TenantPromotion tenantPromotion, BigDecimal toApply);

    /**
     * Locates the tenant promotion for the given tenant. Should be called only for trial accounts.
     * 
     * @param tenant
     * @return TenantPromotion
     */
    TenantPromotion findTenantPromotionForTrialTenant(Tenant tenant);

    /**
     * Checks whether the promotion code is valid for the given email.
     * 
     * @param code
     * @param email
     */

    Boolean isValidPromotion(String code, String email);
    
    /**
     * Finds apt channel.
     * @param aptCode
     * @return Channel
     */
    Channel findAptChannel(String aptCode);

    /**
     * Creates the campaign promotion with product Items for the passed productCodes and for default prices(for apt).
     * 
     * @param campaignPromotion
     * @param prodCodes
     * @param paramMap
     */
    @PreAuthorize("hasRole('ROLE_PRODUCT_CRUD')")
    CampaignPromotion createCampaignPromotion(CampaignPromotion campaignPromotion, List<String> prodCodes,
            Map<String, BigDecimal> paramMap);

    /**
     * Edits the campaign promotion.
     * 
     * @param campaignPromotion
     * @param prodCodes
     * @param paramMap
     * @throws IllegalArgumentException
     */
    @PreAuthorize("hasRole('ROLE_PRODUCT_CRUD')")
    CampaignPromotion editCampaignPromotion(CampaignPromotion campaignPromotion, List<String> prodCodes,
            Map<String, BigDecimal> paramMap) throws IllegalArgumentException;
    
    /**
     * Check if a channel contains campaign promotion code
     * @param chan
     * @return result
     */
    Boolean isChannelContainsPromotion(Channel chan);
}
