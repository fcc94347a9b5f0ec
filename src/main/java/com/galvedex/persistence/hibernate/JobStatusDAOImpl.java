/*
 * Queries JobStatus rows to find a run by job name and times, and to tell whether runs of a job
 * are still open. An open run is one whose endTime is null. The open-run checks pass HQL to
 * findByQuery with no paging.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.JobStatus;
import com.galvedex.persistence.JobStatusDAO;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("jobStatusDAO")
public class JobStatusDAOImpl extends GenericHibernateDAO<JobStatus> implements JobStatusDAO {

    @SuppressWarnings("unchecked")
    public JobStatus locateJobByNameAndDate(String name, Date startTime, Date endTime) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("jobName", name);
        conditions.put("startTime", startTime);
        conditions.put("endTime", endTime);
        // All three values are matched by equality, and NonUniqueResultException is thrown when
        // several rows share the name and both times.
        return findDistinctByCriteria(conditions);
    }

        public boolean isSameInstanceOfJobRunning(JobStatus jobStatus) {
        StringBuffer query = new StringBuffer();
        Map<String,Object> parameters = new HashMap<String,Object>();
        query.append("FROM JobStatus where endTime IS NULL and jobName=:job");
        parameters.put("job",jobStatus.getJobName());
        List<JobStatus> jobStatusList = findByQuery(query.toString(),parameters, null);
            // Returns true only when two or more open rows share the job name; with exactly one
            // open row, it returns false.
            if(jobStatusList!= null && jobStatusList.size()>1)
                return true;
            else
                return false;
        }

        public boolean runningJobAlreadyExist(String jobName) {
            StringBuffer query = new StringBuffer();
            Map<String,Object> parameters = new HashMap<String,Object>();
            query.append("FROM JobStatus where endTime IS NULL and jobName=:job");
            parameters.put("job",jobName);
            List<JobStatus> jobStatusList = findByQuery(query.toString(),parameters, null);
                // Unlike isSameInstanceOfJobRunning, a single open row with this name is enough to
                // return true.
                if(jobStatusList!= null && jobStatusList.size()>0)
                    return true;
                else
                    return false;
            }
}
