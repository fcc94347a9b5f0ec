/*
 * Adds a CurrencyValue lookup by currency code and a listing of the active currencies.
 */
package com.galvedex.persistence;

import com.galvedex.model.CurrencyValue;

import java.util.List;

public interface CurrencyValueDAO extends GenericDAO<CurrencyValue> {

	public CurrencyValue findByCurrencyCode(String currencyCode);

    public List<CurrencyValue> findAllActiveCurrencies();

}
