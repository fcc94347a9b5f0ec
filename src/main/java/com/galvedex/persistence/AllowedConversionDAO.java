package com.galvedex.persistence;

import com.galvedex.model.AccountType;
import com.galvedex.model.AllowedConversion;
import com.galvedex.portal.config.SearchParams;

import java.util.List;

/**
 * Defines the persistence interface for {@link AllowedConversion} entities.
 * 
 */
public interface AllowedConversionDAO extends GenericDAO<AllowedConversion> {
    
	/**
	 * Find the allowed conversions for a specific AccountType as source
	 * 
	 * @param sourceAccountType
	 * @return
	 */
	public List<AllowedConversion> findAllowedConversionsBySourceAccountType(AccountType sourceAccountType);

	/**
	 * Find the allowed conversions for a specific AccountType as source
	 * 
	 * @param sourceAccountType
	 * @param searchParams
	 * @return
	 */
	public List<AllowedConversion> findAllowedConversionsBySourceAccountType(AccountType sourceAccountType,SearchParams searchParams);
}
