package com.galvedex.persistence;

import com.galvedex.model.ServiceResourceType;

/**
 * Data access interface for service resource type.
 *
 */
public interface ServiceResourceTypeDAO extends GenericDAO<ServiceResourceType> {

}
