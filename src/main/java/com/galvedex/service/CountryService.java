package com.galvedex.service;

import com.galvedex.model.Country;

import java.util.List;

public interface CountryService {

    /**
     * The name search, the country code and ISD code filters, sorting and paging are all optional
     * arguments handled by the implementation.
     */
    public List<Country> getCountries(String searchQuery, String countryCode, String isdCode,
            Integer firstResult, Integer maxResults, Country.OrderBy orderBy, Boolean isAscending);
    
	public Country locateCountryByName(String name);
	
	public Country locateCountryByCode(String code);

	/**
	 * Returns a list because several countries can share one ISD code.
	 */
	List<Country> locateCountryByIsdCode(String isdCode);
}
