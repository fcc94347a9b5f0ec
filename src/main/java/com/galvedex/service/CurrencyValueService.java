package com.galvedex.service;

import com.galvedex.model.CurrencyValue;

import java.util.List;

/**
 * Lookup is by currency code, and a separate method returns only the active currencies.
 */
public interface CurrencyValueService {

	/**
	 * Fetch all the {@code CurrencyValue} in the database
	 * @return list of all {@code CurrencyValue} available in the database.
	 */
	public List<CurrencyValue> getCurrencyValues();
	
	public CurrencyValue locateBYCurrencyCode(String currencyCode);

	public List<CurrencyValue> listActiveCurrencies();

}
