/*
 * Rounds an amount to the currency's default fraction digits. It uses the configured rounding mode
 * when that setting parses as an integer and HALF_UP otherwise.
 */
package com.galvedex.config;

import com.galvedex.model.CurrencyValue;
import com.galvedex.portal.config.Configuration;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

public class BillingPostProcessor {

	@Autowired
	private Configuration config;

	private final int DEFAULT_ROUNDING_MODE = BigDecimal.ROUND_HALF_UP;

	public BigDecimal setScaleByCurrency(BigDecimal unscaled, CurrencyValue currency) {
		int scale = currency.getCurrency().getDefaultFractionDigits();
		
		int roundingMode = DEFAULT_ROUNDING_MODE;
		try {
			// A missing setting also falls back, since parsing null throws NumberFormatException.
			// Example: 2.345 at two digits with HALF_UP gives 2.35.
			roundingMode = Integer.parseInt(config.getValue(Configuration.Names.com_pelvaro_cpbm_portal_appearance_currency_roundingMode));
		} catch (NumberFormatException nfe) {
			
		}

        return unscaled.setScale(scale, roundingMode);
	}
}
