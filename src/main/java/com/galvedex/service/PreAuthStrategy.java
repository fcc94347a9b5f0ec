package com.galvedex.service;

import com.galvedex.model.Subscription;

import java.math.BigDecimal;

/**
 * API for pre-authorizing charges for Tariff based subscriptions or
 * Utility charges of usage based (Payasyougo) subscriptions.
 * 
 */
public interface PreAuthStrategy {
	/**
	 * Tariff based subscriptions are pre-authorized here, and usage based ones through
	 * preAuthChargesForUtility.
	 */
	public BigDecimal preAuthChargesForSubscription(Subscription subscription);

	public BigDecimal preAuthChargesForUtility(Subscription subscription);
}
