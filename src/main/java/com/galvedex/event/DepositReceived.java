package com.galvedex.event;

import java.math.BigDecimal;

/**
 * Published when a deposit is recorded for a tenant: the owner's username, the sign of the
 * tenant's currency and the amount.
 */
public class DepositReceived implements EventPayload {

	private static final long serialVersionUID = 1L;

	private final String username;
	private final String currencySign;
	/**
	 * The amount is kept apart from the currency sign; these fields have no getters and travel by
	 * serialization.
	 */
	private final BigDecimal amount;

	public DepositReceived(String username, String currencySign, BigDecimal amount) {
		this.username = username;
		this.currencySign = currencySign;
		this.amount = amount;
	}
}
