package com.galvedex.persistence;

import com.galvedex.model.ServiceUsageType;

/**
 * Data access interface for UsageType.
 * 
 * 
 */
public interface ServiceUsageTypeDAO extends GenericDAO<ServiceUsageType>{

}
