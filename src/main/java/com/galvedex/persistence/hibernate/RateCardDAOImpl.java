/*
 * Lists the rate cards that belong to a product bundle through the inherited criteria finder.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.ProductBundle;
import com.galvedex.model.RateCard;
import com.galvedex.persistence.RateCardDAO;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("rateCardDAO")
public class RateCardDAOImpl extends GenericHibernateDAO<RateCard> implements RateCardDAO {

	/* (non-Javadoc)
	 * @see com.galvedex.persistence.RateCardDAO#findByProductBundle(com.galvedex.model.ProductBundle)
	 */
	public List<RateCard> findByProductBundle( ProductBundle productBundle )
	{
		Map<String, Object> conditions = getConditionsTemplate();	
        conditions.put( "productBundle", productBundle );
        
        // No SearchParams are given, so this method asks for no ordering or paging, and every
        // matching rate card is requested.
        return findByCriteria( null, conditions );        
	}

	
}
