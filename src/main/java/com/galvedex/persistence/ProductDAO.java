package com.galvedex.persistence;

import com.galvedex.model.MediationRule;
import com.galvedex.model.MediationRuleDiscriminator;
import com.galvedex.model.Product;
import com.galvedex.model.Revision;
import com.galvedex.model.ServiceInstance;
import com.galvedex.portal.config.SearchParams;

import java.util.List;
import java.util.Map;

/**
 * Products, looked up by code, plus the mediation rule and discriminator rows linked to them.
 */
public interface ProductDAO extends GenericDAO<Product> {
    
    /**
     * A method to return a product instance, given the code.
     * 
     * @param code - Product Code
     * 
     * @return Product
     */
    public Product findByCode(String code);
    
    /**
     * A method to check whether a product code is unique in the product
     * configuration
     *
     * @param code
     * @return boolean
     */
    public boolean isCodeUnique(String code);
    
    
    /**
     * To locate the product rule details. 
     * 
     * @param productRuleId -- product rule Id
     * 
     * @return MediationRule instance
     */
    public MediationRule findMediationRule(Long productRuleId);
    
    /**
     * To locate the product rule discriminator details. 
     * 
     * @param productDiscriminatorId -- product discriminator Id
     * 
     * @return MediationRuleDiscriminator instance
     */
    public MediationRuleDiscriminator findMediationRuleDiscriminator(Long productDiscriminatorId);
    
	/**
	 * List of all products for a particular revision
	 * 
	 * @param searchParams
	 *            -- the search parameters
	 * @param parameters
	 *            --
	 * @param revision
	 *            -- the revision
	 * @param serviceInstance
	 *            -- service instance
	 * @param prodNamePattern
	 *            -- start of the product names to list, or null for all
	 * 
	 * @return List of products
	 */
    public List<Product> listProductsForTheRevisionGiven(SearchParams searchParams, Map<String, Object> parameters, Revision revision, ServiceInstance serviceInstance, String prodNamePattern);
}
