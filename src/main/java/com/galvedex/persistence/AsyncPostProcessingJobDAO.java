/*
 * Adds a lookup of one AsyncPostProcessingJob by its String job id to GenericDAO.
 */
package com.galvedex.persistence;

import com.galvedex.model.AsyncPostProcessingJob;

public interface AsyncPostProcessingJobDAO extends GenericDAO<AsyncPostProcessingJob> {

	public AsyncPostProcessingJob findByJobId(String jobId);

}
