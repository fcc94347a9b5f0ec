package com.galvedex.persistence;

import com.galvedex.model.Service;
import com.galvedex.model.ServiceConfigurationMetadata;

import java.util.List;

/**
 * Configuration metadata is listed per Service.
 */
public interface ServiceConfigurationMetaDataDAO extends GenericDAO<ServiceConfigurationMetadata> {
    /**
     * To list all the meta data for the service given
     * 
     * @param service
     *            -- service associated with the service offering
     * @return List of configuration meta data
     */
	public List<ServiceConfigurationMetadata> getServiceConfigMetadata(Service service);
}
