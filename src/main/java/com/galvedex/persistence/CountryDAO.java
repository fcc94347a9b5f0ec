/*
 * Declares Country lookups by name or code, a list of the countries that share an ISD code, and a
 * listing filtered by name, code and ISD code, paged, and ordered by a Country.OrderBy field in
 * either direction.
 */
package com.galvedex.persistence;

import com.galvedex.model.Country;

import java.util.List;

public interface CountryDAO extends GenericDAO<Country> {
	
	public Country findByName(String countryName);
	
	public Country findByCode(String countryCode);

    public List<Country> findByIsdCode(String isdCode);
	
	public List<Country> getCountries(String countryName,String countryCode,String isdCode,Integer firstResult,Integer maxResults,Country.OrderBy orderBy, Boolean ascending);
	
}
