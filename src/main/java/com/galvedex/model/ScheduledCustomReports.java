package com.galvedex.model;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A custom report that runs on a schedule; frequency names how often (the scheduler asks for the
 * reports of one frequency). Kept in the reports schema.
 */
@Entity
@Table(name = "scheduled_custom_reports")
public class ScheduledCustomReports extends EntityBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Free text. The scheduler's lookup decides which spellings match, so a report with an
	 * unexpected value never runs.
	 */
	private String frequency;

	public String getFrequency() {
		return frequency;
	}

	public void setFrequency(String frequency) {
		this.frequency = frequency;
	}
}
