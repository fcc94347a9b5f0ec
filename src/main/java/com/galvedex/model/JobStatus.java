package com.galvedex.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The record of one run of a batch job: its name, start and end, its state and a description. A run
 * without an end time is still running.
 */
@Entity
@Table(name = "job_status")
public class JobStatus extends EntityBase {

	private static final long serialVersionUID = 1L;

	/** The states of a run that raise a notification; state holds their names. */
	public enum JobState {
		/**
		 * state is a plain string rather than this type, so compare it with a constant's name().
		 * It may hold names outside this enum.
		 */
		WARNING, PARTIAL_ERROR, ERRORED
	}

	private String jobName;

	@Temporal(TemporalType.TIMESTAMP)
	private Date startTime;

	@Temporal(TemporalType.TIMESTAMP)
	private Date endTime;

	private String state;

	/**
	 * The column holds at most 4000 characters.
	 */
	@Column(length = 4000)
	private String description;

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
