/*
 * Finds a single promotion signup by the token used or by email address. Each method puts one
 * equality condition into the inherited conditions template and asks findDistinctByCriteria for
 * the one matching row.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.PromotionSignup;
import com.galvedex.model.PromotionToken;
import com.galvedex.persistence.PromotionSignupDAO;

import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("promotionSignupsDAO")
public class PromotionSignupDAOImpl extends GenericHibernateDAO<PromotionSignup> implements PromotionSignupDAO {

	/* (non-Javadoc)
	 * @see com.galvedex.persistence.PromotionSignupDAO#findByToken(com.galvedex.model.PromotionToken)
	 */
	public PromotionSignup findByToken( PromotionToken token )
	{
		Map<String, Object> conditions = getConditionsTemplate();	
        conditions.put( "promotionToken", token );        
        return findDistinctByCriteria( conditions );
	}
	
	
	/* (non-Javadoc)
	 * @see com.galvedex.persistence.PromotionSignupDAO#findByEmail(java.lang.String)
	 */
	public PromotionSignup findByEmail( String email )
	{
		Map<String, Object> conditions = getConditionsTemplate();	
        // The email is matched as given; no case folding or trimming is done here.
        conditions.put( "email", email );        
        return findDistinctByCriteria( conditions );
	}
}
