/*
 * Reads products and the mediation rules and discriminators tied to them, and checks whether a
 * code is already taken across several catalog tables. Lookups by id go straight to the Hibernate
 * session and throw ObjectNotFoundException when nothing is found. listProductsForTheRevisionGiven
 * builds a query string and a parameter map side by side, adding a clause and its binding together
 * for each optional filter.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.MediationRule;
import com.galvedex.model.MediationRuleDiscriminator;
import com.galvedex.model.Product;
import com.galvedex.model.Revision;
import com.galvedex.model.ServiceInstance;
import com.galvedex.persistence.ProductDAO;
import com.galvedex.persistence.RevisionDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.ObjectNotFoundException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("productDAO")
public class ProductDAOImpl extends GenericHibernateDAO<Product> implements ProductDAO {

	@Autowired
	public RevisionDAO revisionDAO;


	/*
	 * (non-Javadoc)
	 * @see com.galvedex.persistence.ProductDAO#findByCode(java.lang.String)
	 */
	public Product findByCode(String code) {
		Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("code", code);
		return findDistinctByCriteria(conditions);
	}
	
	 public boolean isCodeUnique(String code) {
		 
	      Map<String, Object> parameters = new HashMap<String, Object>();
		   StringBuffer query = new StringBuffer();
		   // Each of the seven selects compares upper-cased values, so "ABC" and "abc" count as
		   // the same code. The union yields a row if any table already holds the code.
		   query.append("  SELECT code from products where upper(code ) = upper(:code) ");
		   query.append("  union ");
		   query.append("  SELECT code from product_bundles where upper(code ) = upper(:code)  ");
		   query.append("  union ");
		   query.append("  SELECT code from catalogs  where upper(code ) = upper(:code)  ");
		   query.append("  union ");
		   query.append("  SELECT code from campaign_promotions  where upper(code ) = upper(:code) ");
		   query.append("  union ");
		   query.append("  SELECT code from promotion_tokens  where upper(code ) = upper(:code)  ");
		   query.append("  union ");
		   query.append("  SELECT code from channels  where upper(code ) = upper(:code)  ");
		   query.append("  union ");
		   query.append("  SELECT code from service_instance where upper(code ) = upper(:code)  ");
		   
		   parameters.put("code",code);
		  
		  // Unique means that no row came back, so the existence check is negated.
		  return !isDataExistsByQuery(query.toString(), parameters);
	 }


	public MediationRule findMediationRule(Long id) {

		MediationRule entity = (MediationRule) getSession().get(
				MediationRule.class, id);
		// Session.get gives null for an unknown id; the null is turned into an exception carrying
		// the id, and the discriminator lookup below does the same.
		if (entity == null) {
			throw new ObjectNotFoundException(MediationRule.class, "Object not found, invalid id: "
					+ id);
		}
		return entity;
	}

	public MediationRuleDiscriminator findMediationRuleDiscriminator(Long id) {

		MediationRuleDiscriminator entity = (MediationRuleDiscriminator) getSession().get(
				MediationRuleDiscriminator.class, id);
		if (entity == null) {
			throw new ObjectNotFoundException(MediationRuleDiscriminator.class, "Object not found, invalid id: "
					+ id);
		}
		return entity;
	}

	@SuppressWarnings("unchecked")
	public List<Product> listProductsForTheRevisionGiven(SearchParams params,Map<String, Object> conditions,
			Revision revision,ServiceInstance serviceInstance, String prodNamePattern) {

		// Null params or conditions are replaced with empty ones. A caller's own conditions map is
		// written into, gaining revisionId and the other bindings below.
		if (params == null) {
			params = new SearchParams();
		}

		if (conditions == null) {

			conditions = new HashMap<String, Object>();
		}

		StringBuffer query = new StringBuffer();

		// revision must not be null, because its id is read here before any check. With revisionId
		// 5, a replaced product removed in revision 7 is still listed, one removed in revision 5
		// or earlier is not, and a product that was never replaced always is.
		conditions.put("revisionId", revision.getId());

		// products still present in the given revision
		query.append("from Product where ( isReplaced = 0 OR (isReplaced = 1 AND (removedInRevision is NULL OR removedInRevision.id > :revisionId)) )");

		if (serviceInstance != null) {
			conditions.put("serviceInstance", serviceInstance);
			query.append(" AND serviceInstance = :serviceInstance ");
		}

		if (prodNamePattern != null) {
			// The pattern is a prefix match: "web" becomes "web%" and is lowercased by LOWER,
			// as is the name column itself.
			conditions.put("prodNamePattern", prodNamePattern + "%");
			query.append(" AND LOWER(name) like LOWER(:prodNamePattern) ");
		}

		// Products are sorted by their category's order and then by their own sortOrder.
		query.append(" order by category.order ASC, sortOrder ASC");

		return findByQuery(query.toString(), conditions, params);

	}

}
