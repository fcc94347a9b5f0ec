/*
 * Fetches the one AsyncPostProcessingJob whose asyncJobId equals the given id, using
 * getConditionsTemplate() and findDistinctByCriteria.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.AsyncPostProcessingJob;
import com.galvedex.persistence.AsyncPostProcessingJobDAO;

import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("asyncPostProcessingJobDAO")
public class AsyncPostProcessingJobDAOImpl extends GenericHibernateDAO<AsyncPostProcessingJob> implements AsyncPostProcessingJobDAO {
	@Override
	public AsyncPostProcessingJob findByJobId(String jobId) {
		Map<String, Object> conditions = getConditionsTemplate();
		// The jobId argument is matched against the stored property asyncJobId.
		conditions.put("asyncJobId", jobId);
		return findDistinctByCriteria(conditions);
	}
}
