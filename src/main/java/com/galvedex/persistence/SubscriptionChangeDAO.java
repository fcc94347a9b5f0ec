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
     * This method takes in set of source subscription ids, target subscription ids and the date as parameters and returns the
     * list of SubscriptionChanges which match these parameters
     * 
     * @param sourceSubscriptionIds
     * @param targetSubscriptionIds
     * @param date
     */
    List<SubscriptionChange> getSubscriptionChanges(Set<Long> sourceSubscriptionIds, Set<Long> targetSubscriptionIds,
            Date date);
}
