/*
 * Declares APIHandle lookups by handle string, or by name within one ServiceInstance, on top of
 * GenericDAO's operations.
 */
package com.galvedex.persistence;

import com.galvedex.model.APIHandle;
import com.galvedex.model.ServiceInstance;

public interface APIHandleDAO extends GenericDAO<APIHandle> {
	public APIHandle findByHandle(String apiHandle);
    public APIHandle findByName(String handleName, ServiceInstance serviceInstance);

}
