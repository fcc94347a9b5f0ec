package com.galvedex.persistence;

import com.galvedex.model.BillingGroup;

import java.util.Collection;

/**
 * The Interface <code>BillingGroupDAO</code> defines methods to access billing groups
 * 
 */
public interface BillingGroupDAO extends GenericDAO<BillingGroup> {

    /**
     * Adds a billingGroup
     * 
     */
    public BillingGroup createBillingGroup(BillingGroup billingGroup);

    /**
     * Returns a collection of billing groups
     * 
     * @return collection of billing groups
     */
    public Collection<BillingGroup> getBillingGroups();

    /**
     * Returns billing group populated as per id mentioned in query
     * 
     * @return billing group
     */
    public BillingGroup getBillingGroup(Long id);

    /**
     * Returns billing group populated as per name mentioned in query
     * 
     * @return billing group
     */
    public BillingGroup getBillingGroup(String name);

}
