/*
 * Wraps JobStatusDAO for looking up, creating, listing and deleting batch job status rows, and
 * reacts to problem states when a row is saved. Both save overloads go through saveJobStatus. It
 * merges the row and, for ERRORED, PARTIAL_ERROR or WARNING, optionally emails the configured
 * admin address and then creates a system-scoped event. The no-argument getJobStatus delegates to
 * the paged overload with a limit of 100.
 */
package com.galvedex.service.impl;

import com.galvedex.internal.service.EmailService;
import com.galvedex.internal.service.EventService;
import com.galvedex.model.Event;
import com.galvedex.model.JobStatus;
import com.galvedex.persistence.JobStatusDAO;
import com.galvedex.portal.config.Configuration;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.service.JobManagementService;
import com.galvedex.service.MessageService;
import com.galvedex.service.TenantService;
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
    @Autowired
    EventService eventService;
    @Autowired
    TenantService tenantService;
    
    private Logger logger=Logger.getLogger(JobManagementServiceImpl.class);
    @Autowired
    private EmailService emailService;
    @Autowired
    private Configuration config;
    @Autowired
    private MessageService messageService;
    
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
        return saveJobStatus(jobDetail, true);
    }

    private JobStatus saveJobStatus(JobStatus jobDetail, boolean sendMailOnError) {
        
        // merge returns the managed copy, which replaces the argument so that the caller gets back
        // the persisted state.
        jobDetail = jobStatusDAO.merge(jobDetail);

        // The state is stored as a string, so it is compared against the enum names.
        if ( jobDetail.getState().equals( JobStatus.JobState.ERRORED.toString()) || 
                jobDetail.getState().equals( JobStatus.JobState.PARTIAL_ERROR.toString()) ||
                jobDetail.getState().equals( JobStatus.JobState.WARNING.toString()) ) {
            Map<String, Object> model = new HashMap<String, Object>();
            model.put("desc", jobDetail.getDescription());
            model.put("startTime", jobDetail.getStartTime());
            model.put("endTime", jobDetail.getEndTime());
            model.put("hostname", GetHostName.getHostName());

            /* Added here to handle any runtime exceptions which might be thown in generating messages */
            try {
                // ERRORED and PARTIAL_ERROR keep these defaults: the JOB_FAILED template, CRITICAL
                // severity and message key <jobName>.job.error, so a job named billing gives
                // billing.job.error. WARNING switches to JOB_WARNING, job.warning and ALERT.
                EmailService.EmailTemplate template = EmailService.EmailTemplate.JOB_FAILED;
                String notificationMessage = jobDetail.getJobName()+".job.error";
                Event.Severity severity = Event.Severity.CRITICAL;
                String notificationMsgArg = jobDetail.getJobName();
                if ( jobDetail.getState().equals( JobStatus.JobState.WARNING.toString()) ) {
                    template = EmailService.EmailTemplate.JOB_WARNING;
                    notificationMessage = "job.warning";
                    severity = Event.Severity.ALERT;
                }

                if ( sendMailOnError ) {
                    // A null locale makes MessageService fall back to the configured default
                    // locale. The same job_failed subject key is used for warnings too.
                    String jobName = messageService.getMessage("batch.jobName."+jobDetail.getJobName(), null, null);
                    String args[] = new String[1];
                    args[0] = jobName;
                    String subject = messageService.getMessage("email.subject.job_failed", args, null);
                    model.put("subject", subject);
                    model.put("jobName", jobName);
                    emailService.sendSupportEmail(template, model, new String[] { config.getValue(Configuration.Names.com_pelvaro_cpbm_portal_addressbook_adminEmail) }, null);
                }
                eventService.createEvent( new Date(), tenantService.getSystemTenant(), notificationMessage, notificationMsgArg, Event.Source.PORTAL, Event.Scope.SYSTEM, Event.Category.SYSTEM, severity, true);
            } catch ( Throwable e) {
                logger.error(" Fail to sent email on job failure");
            }
        }
        return jobDetail;
    }
    
    @Transactional
    public List<JobStatus> getJobStatus()
    {
        // Returns up to 100 rows in descending order, starting from the first.
        return  getJobStatus(null, 100);
    }
    
    public List<JobStatus> getJobStatus(Integer page, Integer perPage) {
        
        SearchParams params = new SearchParams();
        params.setOrder(SearchParams.Order.DESC);
        if(perPage!=null){
        	params.setMaxResults(perPage);
        }
		// The start is computed from the page size, so page 2 with perPage 20 starts at row 20.
		if (page != null && page.intValue() > 0) {
			params.setStart((page.intValue() - 1) * params.getMaxResults());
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
    
    @Transactional
    public JobStatus save(JobStatus jobStatus, boolean sendMailOnError) {
        return saveJobStatus(jobStatus, sendMailOnError);
    }
}
