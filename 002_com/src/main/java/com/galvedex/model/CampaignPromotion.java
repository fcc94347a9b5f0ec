package com.galvedex.model;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

/**
 * A promotion campaign: a code, a discount (a percentage or a fixed amount per currency) and, for trials,
 * how long the promotion lasts and how many accounts may take it.
 */
@Entity
@Table(name = "campaign_promotions")
public class CampaignPromotion extends EntityBase {

	private static final long serialVersionUID = 1L;

	private String code;

	@Enumerated(EnumType.STRING)
	private DiscountType discountType;

	@Column(precision = 25, scale = 4)
	private BigDecimal percentOff;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public DiscountType getDiscountType() {
		return discountType;
	}

	public void setDiscountType(DiscountType discountType) {
		this.discountType = discountType;
	}

	public BigDecimal getPercentOff() {
		return percentOff;
	}

	public void setPercentOff(BigDecimal percentOff) {
		this.percentOff = percentOff;
	}

	/**
	 * How the campaign discounts.
	 */
	public enum DiscountType {
		PERCENTAGE, FIXED_AMOUNT
	}
}
