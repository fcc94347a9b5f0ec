package com.galvedex.service;

import com.galvedex.service.exceptions.CloudServiceException;

import java.util.List;
import java.util.Map;

/**
 * Turns cloud service failures into model entries or error lists that callers can report.
 */
public interface CloudExceptionService {
	
	/**
	 * Walks a Throwable down to its most specific cause.
	 */
	public abstract Throwable getMostSpecificCause(Throwable t);

	/**
	 * Receives the exception together with the caller's model map.
	 */
	public abstract void throwCloudServiceExceptionWrapper(CloudServiceException csException, Map<String, Object> model);

	/**
	 * Raises a system alert whose message code is the given error code and whose message arguments
	 * are the given strings, joined.
	 */
	public abstract void handleCloudServiceException(CloudServiceException csException, String cloudServiceErrorCode, List<String> notificationMsgArg);
	
}
