package com.galvedex.persistence;

import com.galvedex.model.ProductBundle;
import com.galvedex.model.RateCard;

import java.util.List;

/**
 * One product bundle can have several rate cards, hence the List.
 */
public interface RateCardDAO extends GenericDAO<RateCard> {
		
	
	
	/**
	 * Finds the rate card with the specified Product Bundle
	 * @param productBundle
	 * @return
	 */
	public List<RateCard> findByProductBundle(ProductBundle productBundle);
}
