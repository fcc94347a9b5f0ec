/*
 * Reads the service configurations that belong to a configurer by passing the configurer to the
 * DAO's findByTargetTypeId, either unrestricted or narrowed by search parameters.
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

@Service("configurerService")
public class ConfigurerServiceImpl implements ConfigurerService {

    @Autowired
    private ServiceConfigurationDAO serviceConfigurationDAO;

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ServiceConfiguration> findByConfigurer(final ServiceConfigurer serviceConfigurer) {
        return serviceConfigurationDAO.findByTargetTypeId(serviceConfigurer);
    }

    @SuppressWarnings("unchecked")
    public List<ServiceConfiguration> findByConfigurer(final ServiceConfigurer serviceConfigurer,
            final SearchParams searchParams) {
        // The search parameters go through to the DAO unchanged, so any paging or filtering is
        // applied in the DAO query.
        return serviceConfigurationDAO.findByTargetTypeId(serviceConfigurer, searchParams);
    }

}
