/*
 * Looks up JobStatus records by job name and time window, and reports whether a job is already
 * running.
 */
package com.galvedex.persistence;

import com.galvedex.model.JobStatus;

import java.util.Date;

public interface JobStatusDAO extends GenericDAO<JobStatus> {
	JobStatus locateJobByNameAndDate(String jobName, Date startTime, Date endTime);
	boolean isSameInstanceOfJobRunning(JobStatus jobStatus);
	boolean runningJobAlreadyExist(String jobName);
}
