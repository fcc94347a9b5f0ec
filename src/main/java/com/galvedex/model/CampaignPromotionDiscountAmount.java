/*
 * Stores, per promotion and currency, the fixed amount that a FIXED_AMOUNT campaign takes off, as
 * a row of campaign_promotion_discount_amounts. CampaignPromotion maps no collection of these
 * rows, so they are reached only from this side, by querying on the promotion.
 */
package com.galvedex.model;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * The fixed discount of a campaign promotion in one currency.
 */
@Entity
@Table(name = "campaign_promotion_discount_amounts")
public class CampaignPromotionDiscountAmount extends EntityBase {

	private static final long serialVersionUID = 1L;

	/**
	 * This field alone stores the link to the promotion; the promotion itself does not list its
	 * amounts.
	 */
	@ManyToOne
	@JoinColumn(name = "campaign_promotion_id")
	private CampaignPromotion campaignPromotion;

	@ManyToOne
	@JoinColumn(name = "currency_value_id")
	private CurrencyValue currencyValue;

	/**
	 * Up to 21 digits before the decimal point and 4 after it, the same scale used for percentOff.
	 */
	@Column(precision = 25, scale = 4)
	private BigDecimal discountAmount;

	public CampaignPromotion getCampaignPromotion() {
		return campaignPromotion;
	}

	public void setCampaignPromotion(CampaignPromotion campaignPromotion) {
		this.campaignPromotion = campaignPromotion;
	}

	public CurrencyValue getCurrencyValue() {
		return currencyValue;
	}

	public void setCurrencyValue(CurrencyValue currencyValue) {
		this.currencyValue = currencyValue;
	}

	public BigDecimal getDiscountAmount() {
		return discountAmount;
	}

	public void setDiscountAmount(BigDecimal discountAmount) {
		this.discountAmount = discountAmount;
	}
}
