/*
 * Reads Configuration entries either singly by name or as a list filtered by module and,
 * optionally, by component, with the list sorted by component in ascending order.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.ComponentType;
import com.galvedex.model.Configuration;
import com.galvedex.persistence.ConfigurationDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Implementation of {@link ConfigurationDAO} to do database dependent operations for the entity
 * {@link Configuration}.
 */
@Repository("configurationDAO")
public class ConfigurationDAOImpl extends GenericHibernateDAO<Configuration> implements ConfigurationDAO {

    @Override
    public Configuration findByName(String name) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("name", name);
        return findDistinctByCriteria(conditions);
    }

    @Override
    public List<Configuration> findByModule(final String module, final String component) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("module", module);
        // The ALL component name acts as a wildcard, so no component condition is added and every
        // component of the module is returned. A null component throws a NullPointerException at
        // this call.
        if (!component.equals(ComponentType.ALL.getComponentName())) {
            conditions.put("component", component);
        }
        SearchParams params = new SearchParams();
        // Ascending order by component keeps the entries for each component together in the
        // result.
        params.setOrderBy("component", SearchParams.Order.ASC);
        return findByCriteria(params, conditions);
    }

}
