package com.galvedex.model;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Work left to do after an asynchronous job of a service finishes, found by the id of that job.
 */
@Entity
@Table(name = "async_post_processing_jobs")
public class AsyncPostProcessingJob extends EntityBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Held and matched as text; no uniqueness is declared for it.
	 */
	private String asyncJobId;

	public String getAsyncJobId() {
		return asyncJobId;
	}

	public void setAsyncJobId(String asyncJobId) {
		this.asyncJobId = asyncJobId;
	}
}
