/*
 * Wraps the job-status DAO in transactional service calls for looking up, creating, saving,
 * listing and deleting job records. save merges the record and, when the merged state is ERRORED
 * or PARTIAL_ERROR, emails a job-failure notice to the admin address held in configuration.
 * Listing builds SearchParams in descending order and turns a page number into a row offset.
 */
package com.galvedex.service.impl;

import com.galvedex.internal.service.EmailService;
import com.galvedex.model.JobStatus;
import com.galvedex.persistence.JobStatusDAO;
import com.galvedex.portal.config.Configuration;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.service.JobManagementService;
import com.galvedex.utils.GetHostName;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("jobManagementService")
public class JobManagementServiceImpl implements JobManagementService {

    @Autowired
    JobStatusDAO jobStatusDAO;

    private Logger logger = Logger.getLogger(JobManagementServiceImpl.class);

    @Autowired
    private EmailService emailService;
    
    @Autowired
    private Configuration config;

    @Transactional
    public JobStatus locateJobByNameAndDate(String name, Date startTime, Date endTime) {
        return jobStatusDAO.locateJobByNameAndDate(name, startTime, endTime);
    }

    @Transactional
    public JobStatus locateJobById(String id) {
        return jobStatusDAO.find(id);
    }

    @Transactional
    public JobStatus createJobStatus(JobStatus jobDetail) {
        return jobStatusDAO.save(jobDetail);
    }

    @Transactional
    public JobStatus save(JobStatus jobDetail) {
        // The merged instance, not the argument, is checked and returned, so the email reflects
        // the stored state.
        jobDetail = jobStatusDAO.merge(jobDetail);
        // States are compared as strings against the enum's toString, so only these two values
        // trigger mail.
        if (jobDetail.getState().equals(JobStatus.JobState.ERRORED.toString())
                || jobDetail.getState().equals(JobStatus.JobState.PARTIAL_ERROR.toString())) {
            Map<String, Object> model = new HashMap<String, Object>();
            model.put("jobName", jobDetail.getJobName());
            model.put("desc", jobDetail.getDescription());
            model.put("startTime", jobDetail.getStartTime());
            model.put("endTime", jobDetail.getEndTime());
            model.put("hostname", GetHostName.getHostName());
            // Any failure sending the mail, Errors included, is logged and swallowed, so save
            // still returns the merged record.
            try {
                emailService.sendSupportEmailWithNewTransaction(EmailService.EmailTemplate.JOB_FAILED, model, new String[] { config .getValue(Configuration.Names.com_pelvaro_cpbm_portal_addressbook_adminEmail)}, null);
            } catch (Throwable e) {
                logger.error(" Fail to sent email on job failure");
            }
        }
        return jobDetail;
    }

    @Transactional
    public List<JobStatus> getJobStatus() {
        // Gives the first page of up to 100 rows, since a null page leaves the start offset at its
        // SearchParams default.
        return getJobStatus(null, 100);
    }

    public List<JobStatus> getJobStatus(Integer page, Integer perPage) {
        SearchParams params = new SearchParams();
        params.setOrder(SearchParams.Order.DESC);
        if (perPage != null) {
            params.setMaxResults(perPage);
        }
        // Pages count from 1: page 3 with perPage 20 starts at row 40. A null, zero or negative
        // page keeps the default start, and a null perPage keeps the default page size, which the
        // offset then uses.
        if (page != null && page > 0) {
            params.setStart((page - 1) * params.getMaxResults());
        }
        return jobStatusDAO.findAll(params);
    }

    @Transactional
    public boolean isSameInstanceOfJobRunning(JobStatus jobStatus) {
        return jobStatusDAO.isSameInstanceOfJobRunning(jobStatus);
    }

    @Transactional
    public boolean runningJobAlreadyExist(String jobName) {
        return jobStatusDAO.runningJobAlreadyExist(jobName);
    }

    @Transactional
    public void deleteJobStatus(JobStatus jobStatus) {
        jobStatusDAO.delete(jobStatus);
    }

}
