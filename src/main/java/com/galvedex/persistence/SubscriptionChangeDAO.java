package com.galvedex.persistence;

import com.galvedex.model.SubscriptionChange;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * The Interface <code>SubscriptionChangeDAO</code> defines methods to access subscription changes
 * 
 */
public interface SubscriptionChangeDAO extends GenericDAO<SubscriptionChange> {
    /**
     * This method takes in set of old catalog product ids, new catalog product ids and the date as parameters and returns the
     * list of SubscriptionChanges which match these parameters
     * 
     * @param fromDistinctProductIds
     * @param toDistinctProductIds
     * @param date
     */
    List<SubscriptionChange> getSubscriptionChanges(Set<Long> fromDistinctProductIds, Set<Long> toDistinctProductIds,
            Date date);
}
