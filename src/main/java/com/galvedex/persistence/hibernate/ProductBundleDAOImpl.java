/*
 * Finds product bundles by service offering, by name or by code, and loads provisioning
 * constraints by id through the current Hibernate session. The offering lookup runs a joined query
 * through findByQuery. The name and code lookups go through
 * findDistinctByCriteriaExcludingSoftDeleted. A missing constraint id raises
 * ObjectNotFoundException rather than returning null.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.ProductBundle;
import com.galvedex.model.ProvisioningConstraint;
import com.galvedex.persistence.ProductBundleDAO;
import com.galvedex.persistence.RevisionDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.ObjectNotFoundException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("productBundleDAO")
public class ProductBundleDAOImpl extends GenericHibernateDAO<ProductBundle> implements ProductBundleDAO {

	@Autowired
	private RevisionDAO revisionDAO;
	

	
    @Override
	public List<ProductBundle> findByServiceOfferingId(Long serviceOfferingId,SearchParams params) {
		 
		Map<String, Object> conditions = new HashMap<String, Object>();
		// Joins each bundle to its entitlements and their products, keeping bundles whose product
		// has the given componentId, that are not utility bundles and that have no removed value.
		// With no DISTINCT, a bundle is returned once for each matching entitlement.
		String query = "SELECT bundle FROM ProductBundle bundle, Entitlement e, Product p "+
	            " WHERE  e.productBundle = bundle and p = e.product and p.componentId =:serviceId AND bundle.utility = false AND bundle.removed is null " +
				" ";
		
		
		conditions.put("serviceId", serviceOfferingId);
		 
	      
		return findByQuery(query,conditions,params);
	}
	
 	/*
	 * (non-Javadoc)
	 * @see com.galvedex.persistence.ProductBundleDAO#findByName(java.lang.String)
	 */
	public ProductBundle findByName(String bundleName) {
		Map<String, Object> conditions = getConditionsTemplate();
		// The name is passed without added wildcards, so it matches only as the pattern the caller
		// supplies.
		conditions.put("name_ilike", bundleName);

		return findDistinctByCriteriaExcludingSoftDeleted(conditions);
	}

	/*
	 * (non-Javadoc)
	 * @see com.galvedex.persistence.ProductBundleDAO#findProductBundleByCode(java.lang.String)
	 */
	public ProductBundle findProductBundleByCode(String code) {
		Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("code_eq", code);
		return findDistinctByCriteriaExcludingSoftDeleted(conditions);
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.galvedex.persistence.ProductBundleDAO#findProvisioningConstraint(java.lang.Long)
	 */
	public ProvisioningConstraint findProvisioningConstraint(Long id) {
		ProvisioningConstraint entity = (ProvisioningConstraint) getSession().get(ProvisioningConstraint.class,id);
		// Session.get returns null for an unknown id, and that null is turned into an exception
		// that names the id.
		if (entity == null) {
			throw new ObjectNotFoundException(ProvisioningConstraint.class, "Object not found, invalid id: " + id);
		}
		return entity;
	}	
	
	
}
