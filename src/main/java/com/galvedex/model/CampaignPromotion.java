package com.galvedex.model;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A promotion campaign: a code, a discount (a percentage or a fixed amount per currency) and, for trials,
 * how long the promotion lasts and how many accounts may take it. Its code is taken between startDate and
 * endDate (either may be unset), in the channel it names, for the products it lists.
 */
@Entity
@Table(name = "campaign_promotions")
public class CampaignPromotion extends EntityBase {

	private static final long serialVersionUID = 1L;

	private String code;

	/**
	 * Stored by constant name; renaming PERCENTAGE or FIXED_AMOUNT stops existing rows from
	 * loading.
	 */
	@Enumerated(EnumType.STRING)
	private DiscountType discountType;

	/**
	 * Used for PERCENTAGE; fixed amounts live per currency in CampaignPromotionDiscountAmount.
	 * Scale 4 keeps values such as 12.5000.
	 */
	@Column(precision = 25, scale = 4)
	private BigDecimal percentOff;

	/**
	 * Either bound may be null, leaving that side open. These are timestamps, so the time of day
	 * counts, not just the date.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date startDate;

	@Temporal(TemporalType.TIMESTAMP)
	private Date endDate;

	/**
	 * Boxed, so a promotion without a trial length or account cap leaves them null.
	 */
	private Integer durationDays;

	private Integer maxAccounts;

	@ManyToOne
	@JoinColumn(name = "channel_id")
	private Channel channel;

	/**
	 * Owning side of the join table; as a Set, each product appears once. No cascade, so products
	 * must already be saved.
	 */
	@ManyToMany
	@JoinTable(name = "campaign_promotion_products", joinColumns = @JoinColumn(name = "campaign_promotion_id"),
			inverseJoinColumns = @JoinColumn(name = "product_id"))
	private Set<Product> products = new HashSet<Product>();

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

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Integer getDurationDays() {
		return durationDays;
	}

	public void setDurationDays(Integer durationDays) {
		this.durationDays = durationDays;
	}

	public Integer getMaxAccounts() {
		return maxAccounts;
	}

	public void setMaxAccounts(Integer maxAccounts) {
		this.maxAccounts = maxAccounts;
	}

	public Channel getChannel() {
		return channel;
	}

	public void setChannel(Channel channel) {
		this.channel = channel;
	}

	public Set<Product> getProducts() {
		return products;
	}

	public void setProducts(Set<Product> products) {
		this.products = products;
	}

	/**
	 * How the campaign discounts.
	 */
	public enum DiscountType {
		PERCENTAGE, FIXED_AMOUNT
	}
}
