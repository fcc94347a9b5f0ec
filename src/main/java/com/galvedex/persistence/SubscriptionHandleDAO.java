package com.galvedex.persistence;

import com.galvedex.model.SubscriptionHandle;

public interface SubscriptionHandleDAO extends GenericDAO<SubscriptionHandle> {
	/**
	 * A handle is matched on handle, discriminator and source together.
	 */
	public SubscriptionHandle findByParam(String subscriptionHandle, String discriminator, String source);

}
