package com.galvedex.service;

import com.galvedex.model.Country;

import java.util.List;

public interface CountryService {

    /**
     * Sorting, channel filter and paging are all optional arguments handled by the implementation.
     */
    public List<Country> getCountries(String sortOrder, String sortBy, String channelId,
            Integer firstResult, Integer maxResults, Country.OrderBy orderBy, Boolean editEnabled);
    
	public Country locateCountryByName(String name);
	
	public Country locateCountryByCode(String code);

	/**
	 * Returns a list because several countries can share one ISD code.
	 */
	List<Country> locateCountryByIsdCode(String isdCode);
}
