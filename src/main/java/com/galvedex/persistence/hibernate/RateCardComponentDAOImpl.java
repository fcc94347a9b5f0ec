/*
 * Registers RateCardComponent persistence as the rateCardComponentDAO repository bean, with only
 * the operations inherited from GenericHibernateDAO.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.RateCardComponent;
import com.galvedex.persistence.RateCardComponentDAO;

import org.springframework.stereotype.Repository;

@Repository("rateCardComponentDAO")
public class RateCardComponentDAOImpl extends GenericHibernateDAO<RateCardComponent> implements RateCardComponentDAO {

	 
	
}
