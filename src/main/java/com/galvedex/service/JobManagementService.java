package com.galvedex.service;

import com.galvedex.model.JobStatus;

import java.util.Date;
import java.util.List;

/**
 * Job status records let the service detect runs that overlap.
 */
public interface JobManagementService {
	
	public JobStatus locateJobByNameAndDate(String jobName,Date startTime,Date endTime);

	public JobStatus locateJobById(String jobId);
	
	public JobStatus createJobStatus(JobStatus jobStatus);

	/**
	 * The flag decides whether the admin is mailed when the saved status is an error or warning.
	 */
	public JobStatus save(JobStatus status, boolean sendMailOnError);

	public JobStatus save(JobStatus jobStatus);

	public List<JobStatus> getJobStatus();

	public List<JobStatus> getJobStatus(Integer firstResult,
			Integer maxResults);

    /**
     * Use this or runningJobAlreadyExist before starting a job so the same job does not run twice
     * at once.
     */
    public boolean isSameInstanceOfJobRunning(JobStatus status);    

    public boolean runningJobAlreadyExist(String jobName);

    public void deleteJobStatus(JobStatus jobStatus);
}
