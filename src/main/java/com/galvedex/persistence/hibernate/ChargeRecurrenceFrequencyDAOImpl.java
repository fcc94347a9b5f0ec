/*
 * Looks up single ChargeRecurrenceFrequency records by exact name or by month count, each through
 * a one-entry condition map passed to the inherited distinct-result criteria query.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.ChargeRecurrenceFrequency;
import com.galvedex.persistence.ChargeRecurrenceFrequencyDAO;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Implementation of {@link ChargeRecurrenceFrequencyDAO} to do database dependent operations for
 * the entity {@link ChargeRecurrenceFrequency}.
 */
@Repository("chargeRecurrenceFrequencyDAO")
public class ChargeRecurrenceFrequencyDAOImpl extends GenericHibernateDAO<ChargeRecurrenceFrequency>
    implements ChargeRecurrenceFrequencyDAO {

    @Override
    public ChargeRecurrenceFrequency findByName(String name) {
        // Starts from a plain empty map rather than getConditionsTemplate(), unlike the other DAOs
        // in this package.
        Map<String, Object> conditions = new HashMap<String, Object>();
        conditions.put("name", name);
        return findDistinctByCriteria(conditions);
    }

    @Override
    public ChargeRecurrenceFrequency findByFrequency(Long frequencyInMonths) {
        Map<String, Object> conditions = new HashMap<String, Object>();
        // The match is on the stored month count as a whole value, e.g. 12 finds only a frequency
        // whose frequencyInMonths is 12.
        conditions.put("frequencyInMonths", frequencyInMonths);
        return findDistinctByCriteria(conditions);
    }

}
