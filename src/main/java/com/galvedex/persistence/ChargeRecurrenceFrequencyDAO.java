/*
 * Adds ChargeRecurrenceFrequency lookups by name and by a Long frequency given in months.
 */
package com.galvedex.persistence;

import com.galvedex.model.ChargeRecurrenceFrequency;

public interface ChargeRecurrenceFrequencyDAO extends GenericDAO<ChargeRecurrenceFrequency> {
	
    public ChargeRecurrenceFrequency findByName(String name);
    
    public ChargeRecurrenceFrequency findByFrequency(Long frequencyInMonths);
}
