package com.galvedex.persistence;

import com.galvedex.model.SubscriptionHandle;

public interface SubscriptionHandleDAO extends GenericDAO<SubscriptionHandle> {
	/**
	 * A handle is matched on handle, service instance uuid and, when given, resource type name
	 * together.
	 */
	public SubscriptionHandle findByParam(String subscriptionHandle, String serviceInstanceUuid, String resourceTypeName);

}
