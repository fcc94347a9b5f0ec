package com.galvedex.persistence;

import com.galvedex.model.ProductBundle;
import com.galvedex.model.ProvisioningConstraint;
import com.galvedex.portal.config.SearchParams;

import java.util.List;

/**
 * Product bundles may be looked up by service offering, by name, or by code, and the code lookup
 * is separate from the name lookup.
 */
public interface ProductBundleDAO extends GenericDAO<ProductBundle> {
	
    /**
     * To retrieve a list of product bundles linked to a particular Service Offering.
     * 
     * @param serviceOfferingId -- service offering id
     * 
     * @return List of Product Bundles
     */
    public List<ProductBundle> findByServiceOfferingId(Long serviceOfferingId, SearchParams searchParams);
    
    /**
     * To find a product bundle based on the name
     * 
     * @param productBundleName -- Name of the product bundle
     * 
     * @return ProductBundle
     */
    public ProductBundle findByName(String productBundleName);
    
    /**
     * To find a product bundle based on the code
     * 
     * @param productBundleCode -- code of the product bundle
     * 
     * @return ProductBundle
     */
    public ProductBundle findProductBundleByCode(String productBundleCode);
    
    /** 
     * To find the details of Provisioning Constraint for the given ProductBundle instance.
     * 
     * @param productBundleId -- Id of the product bundle
     * 
     * @return ProvisioningConstraint
     */
    public ProvisioningConstraint findProvisioningConstraint(Long productBundleId);
}
