package com.galvedex.persistence;

import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceInstanceUsageMarker;
import com.galvedex.model.Tenant;

/**
 * Usage markers, one per service instance and tenant.
 */
public interface ServiceInstanceUsageMarkerDAO extends GenericDAO<ServiceInstanceUsageMarker> {

	/**
	 * Returns the marker of the given instance and tenant, or null when none is stored.
	 */
	public ServiceInstanceUsageMarker find(ServiceInstance serviceInstance, Tenant tenant);
}
