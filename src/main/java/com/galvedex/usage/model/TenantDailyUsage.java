/*
 * JPA entity mapped to tenant_daily_usage; each row holds the amount a tenant's subscription used
 * of a product on one day of a numbered billing period. The tenant, product and subscription are
 * kept as plain numeric ids rather than entity links, so loading a row fetches none of them. A new
 * row starts with rated at zero.
 */
package com.galvedex.usage.model;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import com.galvedex.model.EntityBase;

/**
 * A tenant's usage of a product on one day of a billing period, and its amount for that day
 * (usageOfDate).
 */
@Entity
@Table(name = "tenant_daily_usage")
public class TenantDailyUsage extends EntityBase {

	private static final long serialVersionUID = 1L;

	private Long tenantId;

	private Long productId;

	private Long subscriptionId;

	private Long billingPeriodSequence;

	@Temporal(TemporalType.DATE)
	private Date usageDate;

	/**
	 * Precision 25 with scale 4 allows 21 digits before the decimal point and 4 after it.
	 */
	@Column(precision = 25, scale = 4)
	private BigDecimal usageOfDate;

	/**
	 * Starts at 0 for each new instance; being an Integer, it can still be set to null.
	 */
	private Integer rated = 0;

	public Long getTenantId() {
		return tenantId;
	}

	public void setTenantId(Long tenantId) {
		this.tenantId = tenantId;
	}

	public Long getProductId() {
		return productId;
	}

	public void setProductId(Long productId) {
		this.productId = productId;
	}

	public Long getSubscriptionId() {
		return subscriptionId;
	}

	public void setSubscriptionId(Long subscriptionId) {
		this.subscriptionId = subscriptionId;
	}

	public Long getBillingPeriodSequence() {
		return billingPeriodSequence;
	}

	public void setBillingPeriodSequence(Long billingPeriodSequence) {
		this.billingPeriodSequence = billingPeriodSequence;
	}

	public Date getUsageDate() {
		return usageDate;
	}

	public void setUsageDate(Date usageDate) {
		this.usageDate = usageDate;
	}

	public BigDecimal getUsageOfDate() {
		return usageOfDate;
	}

	public void setUsageOfDate(BigDecimal usageOfDate) {
		this.usageOfDate = usageOfDate;
	}

	public Integer getRated() {
		return rated;
	}

	public void setRated(Integer rated) {
		this.rated = rated;
	}
}
