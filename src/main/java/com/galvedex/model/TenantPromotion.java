/*
 * Maps the tenant_promotions table, linking a tenant to the promotion token it used, with the
 * start and end of the promotion period and the fixed discount still unused; each field has plain
 * get and set access.
 */
package com.galvedex.model;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A promotion that a tenant has taken: from which token, when it starts and ends, and how much of a
 * fixed-amount discount is left.
 */
@Entity
@Table(name = "tenant_promotions")
public class TenantPromotion extends EntityBase {

	private static final long serialVersionUID = 1L;

	@ManyToOne
	@JoinColumn(name = "tenant_id")
	private Tenant tenant;

	@ManyToOne
	@JoinColumn(name = "promotion_token_id")
	private PromotionToken promotionToken;

	/**
	 * A TIMESTAMP, so the time of day is kept; the same holds for endDate.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date startDate;

	@Temporal(TemporalType.TIMESTAMP)
	private Date endDate;

	/**
	 * Scale 4 keeps four decimal places, as in the tenant's money columns; the field is null until
	 * set.
	 */
	@Column(precision = 25, scale = 4)
	private BigDecimal unusedDiscount;

	public Tenant getTenant() {
		return tenant;
	}

	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}

	public PromotionToken getPromotionToken() {
		return promotionToken;
	}

	public void setPromotionToken(PromotionToken promotionToken) {
		this.promotionToken = promotionToken;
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

	public BigDecimal getUnusedDiscount() {
		return unusedDiscount;
	}

	public void setUnusedDiscount(BigDecimal unusedDiscount) {
		this.unusedDiscount = unusedDiscount;
	}
}
