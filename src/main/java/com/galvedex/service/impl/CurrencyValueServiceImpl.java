/*
 * Transactional reads of CurrencyValue records through CurrencyValueDAO. listActiveCurrencies
 * sorts the active currencies by ascending rank with CurrencyValueSort before returning them.
 */
package com.galvedex.service.impl;

import com.galvedex.model.CurrencyValue;
import com.galvedex.persistence.CurrencyValueDAO;
import com.galvedex.service.CurrencyValueService;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service implementation providing access to currency values model objects.
 * 
 */
@Service("currencyValueService")
public class CurrencyValueServiceImpl implements CurrencyValueService {

	@Autowired
	private CurrencyValueDAO currencyValueDAO;
	
	/**
	 * Orders by ascending rank, so ranks 3, 1, 2 come back as 1, 2, 3; equal ranks compare as 0
	 * and keep their relative order under Collections.sort.
	 */
	class CurrencyValueSort implements Comparator<CurrencyValue> {
	    public int compare(CurrencyValue currVal1, CurrencyValue currVal2) {
	        if (currVal1.getRank() == currVal2.getRank())
	            return 0;
	        if (currVal1.getRank() < currVal2.getRank())
	            return -1;
	        return 1;
		}
	}

	@Transactional	
	public List<CurrencyValue> getCurrencyValues() {
		return currencyValueDAO.findAll(null);
	}
	
	@Transactional
	public CurrencyValue locateBYCurrencyCode(String currencyCode) {
		return currencyValueDAO.findByCurrencyCode(currencyCode);
	}
	
	@Transactional
	public List<CurrencyValue> listActiveCurrencies() {
	    // Sort the currencies
	    List<CurrencyValue> currencyValues = currencyValueDAO.findAllActiveCurrencies();
	    // A null or empty list is returned as received. Otherwise the DAO's list is sorted in
	    // place and returned.
	    if(currencyValues!=null && currencyValues.size()>0) {
	        Collections.sort(currencyValues, new CurrencyValueSort());
	    }
		return currencyValues;
	}
}
