/*
 * Lists AllowedConversion rows whose sourceAccountType equals the given account type. The
 * one-argument form sends null SearchParams to the two-argument form, which builds the condition
 * map and calls findByCriteria.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.AccountType;
import com.galvedex.model.AllowedConversion;
import com.galvedex.persistence.AllowedConversionDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("allowedConversionDAO")
public class AllowedConversionDAOImpl extends GenericHibernateDAO<AllowedConversion> implements AllowedConversionDAO {
@Override
	public List<AllowedConversion> findAllowedConversionsBySourceAccountType(AccountType sourceAccountType) {
		return findAllowedConversionsBySourceAccountType(sourceAccountType, null);
	}
    
@Override
	public List<AllowedConversion> findAllowedConversionsBySourceAccountType(AccountType sourceAccountType, SearchParams params) {
		Map<String, Object> conditions = new HashMap<String, Object>();
		// The account type object itself, not its id, is the condition value, matched against the
		// sourceAccountType association.
		conditions.put("sourceAccountType", sourceAccountType);
		return findByCriteria(params, conditions);
	}
    
}
