/*
 * JPA entity for table user_daily_usage that holds, for one user, product and day, both that day's
 * figures and the running totals of the surrounding billing period. It also carries two 0/1 flags
 * that mark rating and posting to an account statement. It has no logic beyond getters and
 * setters, so the totals, the flags and their order are kept by callers.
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
 * A user's usage of a product on one day, with the running usage and spend of the billing period
 * it falls in. It is rated (rated = 1) before it goes into an account statement
 * (updatedInAccountStatement = 1).
 */
@Entity
@Table(name = "user_daily_usage")
public class UserDailyUsage extends EntityBase {

	private static final long serialVersionUID = 1L;

	private Long tenantId;

	private Long userId;

	private Long productId;

	private Long subscriptionId;

	/**
	 * Mapped as TIMESTAMP, so the time of day is stored along with the usage day.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date usageDate;

	private String usageUnit;

	private Long billingPeriodSequence;

	/**
	 * The period bounds repeat on every daily row, so the rows of one period can be selected by
	 * these dates without another table.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date billingPeriodStartDate;

	@Temporal(TemporalType.TIMESTAMP)
	private Date billingPeriodEndDate;

	/**
	 * Precision 30 with scale 10 allows 20 whole digits and 10 decimals. This matches
	 * billingPeriodUsage, so a day's amount adds into the period total without losing places.
	 */
	@Column(precision = 30, scale = 10)
	private BigDecimal dailyUsage;

	/**
	 * The running usage of the period up to this day. For example, daily values of 2, 3 and 4 give
	 * 2, 5 and 9 on the three rows.
	 */
	@Column(precision = 30, scale = 10)
	private BigDecimal billingPeriodUsage;

	/**
	 * Uses the same precision and scale as the other usage amounts, so it can be compared with
	 * them or subtracted from them at full precision.
	 */
	@Column(precision = 30, scale = 10)
	private BigDecimal freeUsage;

	/**
	 * Precision 25 with scale 4 allows 21 whole digits and four decimal places, which is coarser
	 * than the ten places used for usage.
	 */
	@Column(precision = 25, scale = 4)
	private BigDecimal dailySpend;

	/**
	 * The running spend of the period, kept at the same scale as dailySpend so the two add up
	 * exactly.
	 */
	@Column(precision = 25, scale = 4)
	private BigDecimal billingPeriodSpend;

	/**
	 * A new object starts at 0, meaning not yet rated; per the class comment it becomes 1 once
	 * rated.
	 */
	private Integer rated = 0;

	/**
	 * A new object starts at 0. Going by the class comment, it should become 1 only after rated is
	 * 1, but nothing in this class enforces that order.
	 */
	private Integer updatedInAccountStatement = 0;

	@Temporal(TemporalType.TIMESTAMP)
	private Date lastUpdated;

	public Long getTenantId() {
		return tenantId;
	}

	public void setTenantId(Long tenantId) {
		this.tenantId = tenantId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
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

	public Date getUsageDate() {
		return usageDate;
	}

	public void setUsageDate(Date usageDate) {
		this.usageDate = usageDate;
	}

	public String getUsageUnit() {
		return usageUnit;
	}

	public void setUsageUnit(String usageUnit) {
		this.usageUnit = usageUnit;
	}

	public Long getBillingPeriodSequence() {
		return billingPeriodSequence;
	}

	public void setBillingPeriodSequence(Long billingPeriodSequence) {
		this.billingPeriodSequence = billingPeriodSequence;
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

	public BigDecimal getDailyUsage() {
		return dailyUsage;
	}

	public void setDailyUsage(BigDecimal dailyUsage) {
		this.dailyUsage = dailyUsage;
	}

	public BigDecimal getBillingPeriodUsage() {
		return billingPeriodUsage;
	}

	public void setBillingPeriodUsage(BigDecimal billingPeriodUsage) {
		this.billingPeriodUsage = billingPeriodUsage;
	}

	public BigDecimal getFreeUsage() {
		return freeUsage;
	}

	public void setFreeUsage(BigDecimal freeUsage) {
		this.freeUsage = freeUsage;
	}

	public BigDecimal getDailySpend() {
		return dailySpend;
	}

	public void setDailySpend(BigDecimal dailySpend) {
		this.dailySpend = dailySpend;
	}

	public BigDecimal getBillingPeriodSpend() {
		return billingPeriodSpend;
	}

	public void setBillingPeriodSpend(BigDecimal billingPeriodSpend) {
		this.billingPeriodSpend = billingPeriodSpend;
	}

	public Integer getRated() {
		return rated;
	}

	public void setRated(Integer rated) {
		this.rated = rated;
	}

	public Integer getUpdatedInAccountStatement() {
		return updatedInAccountStatement;
	}

	public void setUpdatedInAccountStatement(Integer updatedInAccountStatement) {
		this.updatedInAccountStatement = updatedInAccountStatement;
	}

	public Date getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}
}
