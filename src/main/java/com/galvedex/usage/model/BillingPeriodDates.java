/*
 * Holds a billing period's first and last day exactly as given; the constructor checks nothing,
 * and neither date can be replaced afterwards.
 */
package com.galvedex.usage.model;

import java.util.Date;

/**
 * The first and the last day of a billing period.
 */
public class BillingPeriodDates {

	private Date billingPeriodStartDate;

	private Date billingPeriodEndDate;

	public BillingPeriodDates(Date billingPeriodStartDate, Date billingPeriodEndDate) {
		this.billingPeriodStartDate = billingPeriodStartDate;
		this.billingPeriodEndDate = billingPeriodEndDate;
	}

	public Date getBillingPeriodStartDate() {
		return billingPeriodStartDate;
	}

	public Date getBillingPeriodEndDate() {
		return billingPeriodEndDate;
	}
}
