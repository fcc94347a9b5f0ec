/*
 * Transactional lookups of Country records delegated to CountryDAO. They cover a filtered, paged
 * and ordered list, single lookups by name or code, and a list of the countries that carry a given
 * ISD code.
 */
package com.galvedex.service.impl;

import com.galvedex.model.Country;
import com.galvedex.persistence.CountryDAO;
import com.galvedex.service.CountryService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service implementation providing access to static model objects.
 * 
 */
@Service("countryService")
public class CountryServiceImpl implements CountryService {

	@Autowired
	private CountryDAO countryDAO;

	/**
	 * Every filter, paging and ordering argument is forwarded unchanged; how nulls are treated
	 * depends on CountryDAO.
	 */
	@Transactional	
	public List<Country> getCountries(String searchQuery, String countryCode, String isdCode,
			Integer pageNo, Integer perPage, Country.OrderBy orderBy, Boolean isAscending) {
		return countryDAO.getCountries(searchQuery, countryCode, isdCode, pageNo, perPage,
				orderBy, isAscending);
	}

	@Transactional	
	public Country locateCountryByName(String name) {
		return countryDAO.findByName(name);
	}

	@Transactional	
	public Country locateCountryByCode(String code) {
		return countryDAO.findByCode(code);
	}

	@Transactional	
	public List<Country> locateCountryByIsdCode(String code) {
		return countryDAO.findByIsdCode(code);
	}

}
