/*
 * Hibernate repository that lists subscription changes, newest first, optionally narrowed by
 * source subscription ids, target subscription ids and a calendar day. The id filters go into the
 * query conditions, while the day filter runs in memory over the query's results.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.SubscriptionChange;
import com.galvedex.persistence.SubscriptionChangeDAO;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Repository;

@Repository("subscriptionChangeDAO")
public class SubscriptionChangeDAOImpl extends GenericHibernateDAO<SubscriptionChange> implements SubscriptionChangeDAO {

    @Override
    public List<SubscriptionChange> getSubscriptionChanges(Set<Long> sourceSubscriptionIds, Set<Long> targetSubscriptionIds,
        Date changeSubscriptionDate) {
        Map<String, Object> conditions = getConditionsTemplate();
        // These params set only the ordering by date, descending, with no paging, so every
        // matching row is loaded.
        SearchParams params = new SearchParams();
        params.setOrderBy("date", SearchParams.Order.DESC);

        // A null or empty set adds no condition, leaving that side unfiltered; with both sets
        // empty and no date, every change is returned.
        if (sourceSubscriptionIds != null && !sourceSubscriptionIds.isEmpty()) {
            conditions.put("sourceSubscription.id_in", sourceSubscriptionIds.toArray());
        }

        if (targetSubscriptionIds != null && !targetSubscriptionIds.isEmpty()) {
            conditions.put("targetSubscription.id_in", targetSubscriptionIds.toArray());
        }

        if (changeSubscriptionDate != null) {
            // we need to filter subscription changes by the same day:
            // get subscription changes ignoring the change day and
            // filter out the changes afterwards.
            List<SubscriptionChange> scs = findByCriteria(params, conditions);
            List<SubscriptionChange> selectedScs = new ArrayList<SubscriptionChange>();
            // A change is kept when DateUtils.isSameDay accepts its date, and this loop keeps the
            // query's newest-first order in the result.
            for (SubscriptionChange sc : scs) {
                if (DateUtils.isSameDay(sc.getDate(), changeSubscriptionDate)) {
                    selectedScs.add(sc);
                }
            }
            return selectedScs;
        }

        // With no date given, the query's result is returned as it is.
        return findByCriteria(params, conditions);

    }

}
