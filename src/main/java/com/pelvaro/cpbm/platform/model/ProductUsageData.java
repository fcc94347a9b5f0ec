/*
 * A mutable holder that starts from a usage record's tenant, user and day and is then filled
 * through its setters. The product, subscription, unit, daily amount, entitlement flag and billing
 * dates and sequence are all set by the caller. No method here checks or links the fields to one
 * another.
 */
package com.pelvaro.cpbm.platform.model;

import java.util.Date;

/**
 * A usage record mediated to one product: the usage of the day in the product's unit, the
 * subscription it counts against, and the billing period (statement) it is written to.
 */
public class ProductUsageData {

	private Long tenantId;

	private Long userId;

	private Long productId;

	private Long subscriptionId;

	/**
	 * The date setters and getters store and return the same Date object, so changing it from
	 * outside also changes this record.
	 */
	private Date usageDate;

	private String usageUnit;

	private Double dailyUsage;

	/**
	 * A primitive, so it reads false until set, while every boxed field reads null.
	 */
	private boolean hasUnlimitedEntitlement;

	private Date billingStartDate;

	private Date billingEndDate;

	private Long billingSeq;

	public ProductUsageData() {
	}

	/** Product usage of the tenant, user and day of a usage record. */
	public ProductUsageData(UsageData usageData) {
		// Only these three are copied. A null usageData throws NullPointerException here, and the
		// other fields stay null until set.
		this.tenantId = usageData.getTenantId();
		this.userId = usageData.getUserId();
		this.usageDate = usageData.getUsageDate();
	}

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

	public Double getDailyUsage() {
		return dailyUsage;
	}

	public void setDailyUsage(Double dailyUsage) {
		this.dailyUsage = dailyUsage;
	}

	public boolean hasUnlimitedEntitlement() {
		return hasUnlimitedEntitlement;
	}

	public void setHasUnlimitedEntitlement(boolean hasUnlimitedEntitlement) {
		this.hasUnlimitedEntitlement = hasUnlimitedEntitlement;
	}

	public Date getBillingStartDate() {
		return billingStartDate;
	}

	public void setBillingStartDate(Date billingStartDate) {
		this.billingStartDate = billingStartDate;
	}

	public Date getBillingEndDate() {
		return billingEndDate;
	}

	public void setBillingEndDate(Date billingEndDate) {
		this.billingEndDate = billingEndDate;
	}

	public Long getBillingSeq() {
		return billingSeq;
	}

	public void setBillingSeq(Long billingSeq) {
		this.billingSeq = billingSeq;
	}
}
