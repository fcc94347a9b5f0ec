/*
 * JPA entity for table tenant_usage that holds one tenant's running usage and spend for one
 * product over one billing period. It has no logic beyond getters and setters, so callers must
 * keep the dates, amounts and rated flag consistent with each other.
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
 * A tenant's usage of a product in a billing period: the usage and spend to date.
 */
@Entity
@Table(name = "tenant_usage")
public class TenantUsage extends EntityBase {

	private static final long serialVersionUID = 1L;

	private Long tenantId;

	private Long productId;

	/**
	 * Mapped as TIMESTAMP, so the time of day is stored with the date and the period bounds keep
	 * whatever time the caller sets.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date billingPeriodStartDate;

	@Temporal(TemporalType.TIMESTAMP)
	private Date billingPeriodEndDate;

	/**
	 * Precision 30 with scale 10 allows 20 digits before the decimal point and 10 after, so 12.5
	 * is stored as 12.5000000000.
	 */
	@Column(precision = 30, scale = 10)
	private BigDecimal usageToDate;

	private String usageUnits;

	/**
	 * Precision 25 with scale 4 allows 21 whole digits and 4 decimal places, which is coarser than
	 * the ten places of usageToDate.
	 */
	@Column(precision = 25, scale = 4)
	private BigDecimal spendToDate;

	/**
	 * A new object starts at 0, meaning not yet rated. The field is an Integer, so a setter call
	 * can also leave it null.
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

	public Date getBillingPeriodStartDate() {
		return billingPeriodStartDate;
	}

	public void setBillingPeriodStartDate(Date billingPeriodStartDate) {
		this.billingPeriodStartDate = billingPeriodStartDate;
	}

	public Date getBillingPeriodEndDate() {
		return billingPeriodEndDate;
	}

	public void setBillingPeriodEndDate(Date billingPeriodEndDate) {
		this.billingPeriodEndDate = billingPeriodEndDate;
	}

	public BigDecimal getUsageToDate() {
		return usageToDate;
	}

	public void setUsageToDate(BigDecimal usageToDate) {
		this.usageToDate = usageToDate;
	}

	public String getUsageUnits() {
		return usageUnits;
	}

	public void setUsageUnits(String usageUnits) {
		this.usageUnits = usageUnits;
	}

	public BigDecimal getSpendToDate() {
		return spendToDate;
	}

	public void setSpendToDate(BigDecimal spendToDate) {
		this.spendToDate = spendToDate;
	}

	public Integer getRated() {
		return rated;
	}

	public void setRated(Integer rated) {
		this.rated = rated;
	}
}
