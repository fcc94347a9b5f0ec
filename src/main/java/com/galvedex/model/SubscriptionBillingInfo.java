/*
 * Persists a next renewal date for one subscription, linked one-to-one through subscription_id on
 * this side. Subscription also has its own nextRenewalDate; the two are separate columns and
 * nothing here keeps them in step.
 */
package com.galvedex.model;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Billing data kept for one subscription: the date its next renewal is due.
 */
@Entity
@Table(name = "subscription_billing_infos")
public class SubscriptionBillingInfo extends EntityBase {

	private static final long serialVersionUID = 1L;

	@OneToOne
	@JoinColumn(name = "subscription_id")
	private Subscription subscription;

	/**
	 * Stored as a full timestamp, time of day included.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date nextRenewalDate;

	public Subscription getSubscription() {
		return subscription;
	}

	public void setSubscription(Subscription subscription) {
		this.subscription = subscription;
	}

	public Date getNextRenewalDate() {
		return nextRenewalDate;
	}

	public void setNextRenewalDate(Date nextRenewalDate) {
		this.nextRenewalDate = nextRenewalDate;
	}
}
