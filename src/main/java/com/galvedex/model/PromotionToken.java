/*
 * Maps a promotion code to the promotion_tokens table and links it to the campaign promotion it
 * grants.
 */
package com.galvedex.model;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A code that gives its holder a campaign promotion.
 */
@Entity
@Table(name = "promotion_tokens")
public class PromotionToken extends EntityBase {

	private static final long serialVersionUID = 1L;

	private String code;

	/**
	 * Several tokens may point at one campaign promotion, since this is many-to-one.
	 */
	@ManyToOne
	@JoinColumn(name = "campaign_promotion_id")
	private CampaignPromotion campaignPromotion;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public CampaignPromotion getCampaignPromotion() {
		return campaignPromotion;
	}

	public void setCampaignPromotion(CampaignPromotion campaignPromotion) {
		this.campaignPromotion = campaignPromotion;
	}
}
