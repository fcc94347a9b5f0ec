/*
 * Maps one recurrence frequency row: a key name, a display name and the number of months it spans.
 */
package com.galvedex.model;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * How often a bundle's recurring charge falls due (NONE, MONTHLY, QUARTERLY, ANNUAL ...).
 */
@Entity
@Table(name = "charge_recurrence_frequencies")
public class ChargeRecurrenceFrequency extends EntityBase {

	private static final long serialVersionUID = 1L;

	/**
	 * The name is the key callers match on, while displayName is the text shown to users.
	 */
	private String name;

	private String displayName;

	/**
	 * A boxed Long, so it is null until set.
	 */
	private Long frequencyInMonths;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public Long getFrequencyInMonths() {
		return frequencyInMonths;
	}

	public void setFrequencyInMonths(Long frequencyInMonths) {
		this.frequencyInMonths = frequencyInMonths;
	}
}
