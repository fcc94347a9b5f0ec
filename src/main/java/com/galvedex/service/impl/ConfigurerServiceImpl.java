/*
 * Lists ServiceConfiguration records for a given ServiceConfigurer by delegating to
 * ServiceConfigurationDAO's target-type lookup. Records can be fetched all at once or narrowed by
 * SearchParams.
 */
package com.galvedex.service.impl;

import com.galvedex.model.ServiceConfiguration;
import com.galvedex.model.ServiceConfigurer;
import com.galvedex.persistence.ServiceConfigurationDAO;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.service.ConfigurerService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service providing access to service configuration model objects.
 */
@Service("configurerService")
public class ConfigurerServiceImpl implements ConfigurerService {
    
    @Autowired
    private ServiceConfigurationDAO serviceConfigurationDAO;
    
    public List<ServiceConfiguration> findByConfigurer(ServiceConfigurer serviceConfigurer) {
        return serviceConfigurationDAO.findByTargetTypeId(serviceConfigurer);
    }

    /**
     * The SearchParams object is passed to the DAO unchanged; its paging and ordering are applied
     * there.
     */
    public List<ServiceConfiguration> findByConfigurer(ServiceConfigurer serviceConfigurer, SearchParams searchParams) {
        return serviceConfigurationDAO.findByTargetTypeId(serviceConfigurer, searchParams);
    }

}
