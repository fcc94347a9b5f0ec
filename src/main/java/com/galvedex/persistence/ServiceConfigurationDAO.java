package com.galvedex.persistence;

import com.galvedex.model.ServiceConfiguration;
import com.galvedex.model.ServiceConfigurer;
import com.galvedex.portal.config.SearchParams;

import java.util.List;

/**
 * Service configuration rows grouped by their ServiceConfigurer target type, with an overload
 * taking SearchParams for paging.
 */
public interface ServiceConfigurationDAO extends GenericDAO<ServiceConfiguration> {
    /**
     * To find all Config for service offering
     * 
     * @param targetType
     *            -- target type
     * @return List of service configuration
     */
    public List<ServiceConfiguration> findByTargetTypeId(ServiceConfigurer targetType);
    /**
     * To find the service config for the target type given
     * 
     * @param targetType
     *            -- target type
     * @param searchParams
     *            --
     * @return List of ServiceConfiguration
     */
    public List<ServiceConfiguration> findByTargetTypeId(ServiceConfigurer targetType, SearchParams searchParams);
}
